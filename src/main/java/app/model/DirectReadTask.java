package app.model;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Reads from a direct connection in a coroutine and releases it afterwards
public final class DirectReadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TcpProxyHandler handler;
    public final TcpSession connection;
    public final String label;

    public DirectReadTask(TcpProxyHandler tcpProxyHandler, TcpSession tcpSession, String label, Continuation continuation) {
        super(2, continuation);
        this.handler = tcpProxyHandler;
        this.connection = tcpSession;
        this.label = label;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DirectReadTask(this.handler, this.connection, this.label, continuation);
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
        TcpSession tcpSession = this.connection;
        TcpProxyHandler tcpProxyHandler = this.handler;
        String label = this.label;
        ResultKt.throwOnFailure(result);
        try {
            try {
                tcpProxyHandler.pumpProxyToClient(tcpSession, label);
            } catch (Exception e) {
                Log.e("TcpProxyHandler", "Direct read error for " + label + ": " + e.getMessage());
            }
        } catch (Throwable th) {
            AtomicInteger counter = TcpProxyHandler.connectionIdCounter;
            tcpProxyHandler.releaseSocket(tcpSession, label);
            throw th;
        }
        AtomicInteger counter = TcpProxyHandler.connectionIdCounter;
        tcpProxyHandler.releaseSocket(tcpSession, label);
        return Unit.INSTANCE;
    }
}
