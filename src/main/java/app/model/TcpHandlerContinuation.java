package app.model;

import java.io.IOException;

// Continuation state for TcpProxyHandler.connectDirect
public final class TcpHandlerContinuation extends C0.b_2 {
    public TcpProxyHandler savedHandler;
    public TcpSession session;
    public String label;
    public Object result;
    public int stateBits;
    public final TcpProxyHandler handler;

    public TcpHandlerContinuation(TcpProxyHandler tcpProxyHandler, C0.b_2 completion) {
        super(completion);
        this.handler = tcpProxyHandler;
    }

    @Override
    public final Object e(Object result) throws IOException {
        this.result = result;
        this.stateBits |= Integer.MIN_VALUE;
        return TcpProxyHandler.connectDirect(this.handler, null, null, this);
    }
}
