package app.model;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for TcpProxyHandler.proxyConnect
public final class RelayContinuation extends ContinuationImpl {
    public TcpProxyHandler savedHandler;
    public TcpSession session;
    public String key;
    public Object result;
    public int stateBits;
    public final TcpProxyHandler handler;
    public RelayContinuation(TcpProxyHandler tcpProxyHandler, ContinuationImpl continuation) { super(continuation); this.handler = tcpProxyHandler; }
    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this as a resumed call, so proxyConnect reads its saved
        // state from this object instead of the null arguments passed here.
        this.stateBits |= Integer.MIN_VALUE;
        return this.handler.proxyConnect(null, null, null, this);
    }
}
