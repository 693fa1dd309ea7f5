package app.model;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for TcpProxyHandler.connectPooled
public final class RelayContinuation extends ContinuationImpl {
    public TcpProxyHandler L$0;
    public TcpSession L$1;
    public String L$2;
    public Object result;
    public int label;
    public final TcpProxyHandler this$0;
    public RelayContinuation(TcpProxyHandler tcpProxyHandler, ContinuationImpl continuation) { super(continuation); this.this$0 = tcpProxyHandler; }
    @Override public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this as a resumed call, so connectPooled reads its saved
        // state from this object instead of the null arguments passed here.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.proxyConnect(null, null, null, this);
    }
}
