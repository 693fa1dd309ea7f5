/*
 * Coroutine body that runs the handler's pumpProxyToClient for one session and key, and then
 * releases that socket. Exceptions from the pump are logged and swallowed, while other Throwables
 * still release the socket before they propagate. invoke builds a fresh copy through create and
 * always returns Unit.
 */
package app.model;

import android.util.Log;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Reads from a direct connection in a coroutine and releases it afterwards
public final class DirectReadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TcpProxyHandler handler;
    public final TcpSession session;
    public final String key;

    public DirectReadTask(TcpProxyHandler tcpProxyHandler, TcpSession tcpSession, String key, Continuation continuation) {
        super(2, continuation);
        this.handler = tcpProxyHandler;
        this.session = tcpSession;
        this.key = key;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DirectReadTask(this.handler, this.session, this.key, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        DirectReadTask directReadTask = (DirectReadTask) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        directReadTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        TcpSession tcpSession = this.session;
        TcpProxyHandler tcpProxyHandler = this.handler;
        String key = this.key;
        // This check comes before the try, so a failed resume result throws here without releasing
        // the socket.
        ResultKt.throwOnFailure(result);
        try {
            try {
                tcpProxyHandler.pumpProxyToClient(tcpSession, key);
            } catch (Exception e) {
                Log.e("TcpProxyHandler", "Direct read error for " + key + ": " + e.getMessage());
            }
        } catch (Throwable th) {
            tcpProxyHandler.releaseSocket(tcpSession, key);
            throw th;
        }
        // The normal path and the logged-error path both end here. Each run that enters the try
        // therefore releases the socket exactly once.
        tcpProxyHandler.releaseSocket(tcpSession, key);
        return Unit.INSTANCE;
    }
}
