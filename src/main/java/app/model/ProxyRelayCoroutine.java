/*
 * Runs the loop that copies proxy data back to the device for one session and frees the session
 * when the loop ends. The scope passed to create is kept, so the body can tell a read error from
 * one caused by cancellation.
 */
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
    public final String key;
    public final TcpSession session;
    public Object scope;
    public final TcpProxyHandler handler;

    public ProxyRelayCoroutine(TcpProxyHandler tcpProxyHandler, TcpSession tcpSession, String key, Continuation continuation) {
        super(2, continuation);
        this.handler = tcpProxyHandler;
        this.session = tcpSession;
        this.key = key;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        ProxyRelayCoroutine proxyRelayCoroutine = new ProxyRelayCoroutine(this.handler, this.session, this.key, continuation);
        // Stored so that invokeSuspend can check whether the scope is still active.
        proxyRelayCoroutine.scope = value;
        return proxyRelayCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ProxyRelayCoroutine proxyRelayCoroutine = (ProxyRelayCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        proxyRelayCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // Pumps proxy data back to the client; the session's socket is released afterwards
        try {
            this.handler.pumpProxyToClient(this.session, this.key);
        } catch (Exception e) {
            // The error is logged only while the scope is active, so a read that fails because of
            // cancellation stays silent. In both cases the exception is swallowed and the
            // coroutine completes normally.
            if (CoroutineScopeKt.isActive(coroutineScope)) {
                Log.e("TcpProxyHandler", "Proxy read error for " + this.key + ": " + e.getMessage());
            }
        } finally {
            this.handler.releaseSocket(this.session, this.key);
        }
        return Unit.INSTANCE;
    }
}
