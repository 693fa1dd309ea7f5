/*
 * Opens the upstream connection for one TCP session through the handler's configured proxy and
 * returns the connected socket as the coroutine's result. The ordinal of the proxy type picks the
 * client. Each client gets a SocketCloser that routes the sockets it opens to the handler's
 * protector. Any failure, an unsupported type included, logs the error, sends a FIN to the device,
 * releases the session and rethrows.
 */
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
    public final String key;
    public final String targetHost;
    public final int targetPort;
    public final TcpSession session;
    public final TcpProxyHandler handler;

    public ProxyConnectCoroutine(TcpProxyHandler tcpProxyHandler, String targetHost, int targetPort, TcpSession tcpSession, String key, Continuation continuation) {
        super(2, continuation);
        this.handler = tcpProxyHandler;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.session = tcpSession;
        this.key = key;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ProxyConnectCoroutine(this.handler, this.targetHost, this.targetPort, this.session, this.key, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Unlike the relay and DNS coroutines, invoke returns the body's result, so the caller
        // receives the proxy socket.
        return ((ProxyConnectCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Socket proxySocket = null;
        try {
            // Ordinal 0 uses Socks5Client and ordinal 1 uses TimedProxyConnector; the SocketCloser
            // kind matches the branch.
            switch (this.handler.config.type.ordinal()) {
                case 0:
                    Socks5Client socks5 = new Socks5Client(this.handler.config, new SocketCloser(this.handler, 0));
                    proxySocket = socks5.connect(this.targetHost, this.targetPort);
                    break;
                case 1:
                    TimedProxyConnector connector = new TimedProxyConnector(this.handler.config, new SocketCloser(this.handler, 1), 15);
                    proxySocket = connector.connect(this.targetHost, this.targetPort);
                    break;
                default:
                    // Thrown inside the try, so an unknown type goes through the same FIN and
                    // release path as a failed connect.
                    throw new Exception("Unsupported proxy type: " + this.handler.config.type);
            }
            return proxySocket;
        } catch (Exception e) {
            Log.e("TcpProxyHandler", "Failed to connect to proxy for " + this.targetHost + ":" + this.targetPort + ": " + e.getMessage());

            // 连接失败时通知本地设备
            this.handler.sendFin(this.session);

            // 释放会话
            this.handler.releaseSocket(this.session, this.key);
            // The original exception propagates after the cleanup, so the caller sees the failure
            // instead of a null socket.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
