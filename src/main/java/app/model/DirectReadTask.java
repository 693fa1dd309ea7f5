package app.model;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

// Reads from a direct connection in a coroutine and releases it afterwards
public final class DirectReadTask extends C0.g_2 implements I0.p_2 {
    public final TcpProxyHandler handler;
    public final TcpSession connection;
    public final String label;

    public DirectReadTask(TcpProxyHandler tcpProxyHandler, TcpSession tcpSession, String label, A0.d_2 continuation) {
        super(continuation);
        this.handler = tcpProxyHandler;
        this.connection = tcpSession;
        this.label = label;
    }

    @Override
    public final A0.d_2 a(Object value, A0.d_2 continuation) {
        return new DirectReadTask(this.handler, this.connection, this.label, continuation);
    }

    @Override
    public final Object c(Object scope, Object completion) {
        DirectReadTask directReadTask = (DirectReadTask) a((Q0.r_2) scope, (A0.d_2) completion);
        x0.e_2 unit = x0.e_2.c;
        directReadTask.e(unit);
        return unit;
    }

    @Override
    public final Object e(Object result) {
        TcpSession tcpSession = this.connection;
        TcpProxyHandler tcpProxyHandler = this.handler;
        String label = this.label;
        l.a_2.Q(result);
        try {
            try {
                TcpProxyHandler.pumpProxyToClient(tcpProxyHandler, tcpSession, label);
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
        return x0.e_2.c;
    }
}
