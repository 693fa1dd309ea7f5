package app.model;

import android.util.Log;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlin.ResultKt;

public final class ProxyRelayCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $dstHost;
    public final TcpSession $session;
    public Object L$0;
    public final TcpProxyHandler this$0;

    public ProxyRelayCoroutine(TcpProxyHandler tcpProxyHandler, TcpSession tcpSession, String str, Continuation continuation) {
        super(2, continuation);
        this.this$0 = tcpProxyHandler;
        this.$session = tcpSession;
        this.$dstHost = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        final TcpSession tcpSession = this.$session;
        final String str = this.$dstHost;
        ProxyRelayCoroutine proxyRelayCoroutine = new ProxyRelayCoroutine(this.this$0, tcpSession, str, continuation);
        proxyRelayCoroutine.L$0 = obj;
        return proxyRelayCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The body runs straight through on the caller's thread, and Unit is returned whatever
        // invokeSuspend produces.
        ProxyRelayCoroutine proxyRelayCoroutine = (ProxyRelayCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        proxyRelayCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        // Pumps proxy data back to the client; the session's socket is released afterwards
        try {
            this.this$0.pumpProxyToClient(this.$session, this.$dstHost);
        } catch (Exception e) {
            // Errors are logged only while the scope is still active, so failures that come from
            // cancellation stay quiet.
            if (CoroutineScopeKt.isActive(coroutineScope)) {
                Log.e("TcpProxyHandler", "Proxy read error for " + this.$dstHost + ": " + e.getMessage());
            }
        } finally {
            // The socket is released after both a normal return and an exception, so every relay
            // ends with exactly one releaseSocket for its session.
            this.this$0.releaseSocket(this.$session, this.$dstHost);
        }
        return Unit.INSTANCE;
    }
}
