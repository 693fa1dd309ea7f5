package app.model;

import android.util.Log;

import java.net.Socket;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import proxy.TimedProxyConnector;
import kotlin.ResultKt;

// Coroutine that connects through the configured proxy for a session's destination

public final class ProxyConnectCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $dstHost;
    public final String $proxyHost;
    public final int $proxyPort;
    public final TcpSession $session;
    public final TcpProxyHandler this$0;

    public ProxyConnectCoroutine(TcpProxyHandler tcpProxyHandler, String str, int i, TcpSession tcpSession, String str2, Continuation continuation) {
        super(2, continuation);
        this.this$0 = tcpProxyHandler;
        this.$proxyHost = str;
        this.$proxyPort = i;
        this.$session = tcpSession;
        this.$dstHost = str2;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.$proxyHost;
        int i = this.$proxyPort;
        TcpSession tcpSession = this.$session;
        final String str2 = this.$dstHost;
        return new ProxyConnectCoroutine(this.this$0, str, i, tcpSession, str2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ProxyConnectCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        Socket proxySocket = null;
        try {
            // Ordinal 0 uses Socks5Client and ordinal 1 uses TimedProxyConnector with 15 as its
            // extra argument. Any other type throws here and is handled by the catch below.
            switch (this.this$0.config.type.ordinal()) {
                case 0:
                    Socks5Client socks5 = new Socks5Client(this.this$0.config, new SocketCloser(this.this$0, 0));
                    proxySocket = socks5.connect(this.$proxyHost, this.$proxyPort);
                    break;
                case 1:
                    TimedProxyConnector connector = new TimedProxyConnector(this.this$0.config, new SocketCloser(this.this$0, 1), 15);
                    proxySocket = connector.connect(this.$proxyHost, this.$proxyPort);
                    break;
                default:
                    throw new Exception("Unsupported proxy type: " + this.this$0.config.type);
            }
            return proxySocket;
        } catch (Exception e) {
            // On failure the client gets a FIN and the session is released before the exception is
            // rethrown. The caller therefore receives the original exception for a session that is
            // already released.
            Log.e("TcpProxyHandler", "Failed to connect to proxy for " + this.$proxyHost + ":" + this.$proxyPort + ": " + e.getMessage());

            // 连接失败时通知本地设备
            this.this$0.sendFin(this.$session);

            // 释放会话
            this.this$0.releaseSocket(this.$session, this.$dstHost);
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
