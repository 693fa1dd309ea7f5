/*
 * Callback given to the proxy clients in ProxyConnectCoroutine, which call it with each new proxy
 * Socket; it forwards the socket to the handler's protector. Kind 0 is used with Socks5Client and
 * kind 1 with TimedProxyConnector.
 */
package app.model;

import java.net.Socket;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class SocketCloser implements Function1 {
    public final int kind;
    public final TcpProxyHandler handler;

    public SocketCloser(TcpProxyHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final Object invoke(Object obj) {
        Socket socket = (Socket) obj;
        // Both kinds pass the new proxy socket to the handler's callback
        switch (kind) {
            case 0:
                handler.protector.invoke(socket);
                return Unit.INSTANCE;
            default:
                handler.protector.invoke(socket);
                return Unit.INSTANCE;
        }
    }
}
