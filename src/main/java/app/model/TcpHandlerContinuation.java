/*
 * Resume point for TcpProxyHandler.directConnect. Its fields belong to that method, and on resume
 * this object re-enters it with the saved handler.
 */
package app.model;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for TcpProxyHandler.directConnect
public final class TcpHandlerContinuation extends ContinuationImpl {
    public TcpProxyHandler savedHandler;
    public TcpSession session;
    public String key;
    public Object result;
    public int stateBits;
    public final TcpProxyHandler handler;

    public TcpHandlerContinuation(TcpProxyHandler tcpProxyHandler, ContinuationImpl completion) {
        super(completion);
        this.handler = tcpProxyHandler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of stateBits before re-entering directConnect, which gets this object
        // as its continuation. The first two arguments are null on this path.
        this.stateBits |= Integer.MIN_VALUE;
        return this.handler.directConnect(null, null, this);
    }
}
