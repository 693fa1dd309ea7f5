/*
 * Coroutine body that opens a plain TCP socket to a destination given as an int address and a
 * port, and returns the connected socket as its result. On failure it closes the socket, has the
 * handler send a FIN and release the session under key, then rethrows the original exception.
 * create copies the captured values into a fresh instance, and invoke runs that copy.
 */
package app.model;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Connects to destination directly in a coroutine (no proxy)
public final class DirectConnectTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TcpProxyHandler handler;
    public final int address;
    public final int port;
    public final String host;
    public final TcpSession session;
    public final String key;

    public DirectConnectTask(TcpProxyHandler tcpProxyHandler, int address, int port, String host, TcpSession tcpSession, String key, Continuation continuation) {
        super(2, continuation);
        this.handler = tcpProxyHandler;
        this.address = address;
        this.port = port;
        this.host = host;
        this.session = tcpSession;
        this.key = key;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DirectConnectTask(this.handler, this.address, this.port, this.host, this.session, this.key, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The value invokeSuspend returns, which is the connected socket, is passed straight back
        // as invoke's result.
        return ((DirectConnectTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int dstPort = this.port;
        TcpProxyHandler tcpProxyHandler = this.handler;
        ResultKt.throwOnFailure(result);
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(262144);
            socket.setReceiveBufferSize(262144);
            socket.setKeepAlive(true);
            // The socket goes to the handler's protector before connect, so whatever the protector
            // applies is in place before any packet leaves.
            tcpProxyHandler.protector.invoke(socket);
            // The address is turned into raw bytes by the handler's intToBytes. The connect
            // attempt gives up after 10 seconds.
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(tcpProxyHandler.intToBytes(this.address)), dstPort), 10000);
            // The 30-second read timeout is set only after the connect succeeds, so it covers
            // reads on the open socket and not the connect itself.
            socket.setSoTimeout(30000);
            return socket;
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("TcpProxyHandler", "Direct connect failed to " + this.host + ":" + dstPort + ": " + message);
            TcpSession tcpSession = this.session;
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            // Cleanup order: the client side gets a FIN first, then the socket slot for key is
            // released. Only after both does the caller see the error.
            tcpProxyHandler.sendFin(tcpSession);
            tcpProxyHandler.releaseSocket(tcpSession, this.key);
            // The original exception keeps its type and stack trace. Callers see the same
            // exception that the connect raised.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so javac asks for no throws clause.
        // The cast is erased at run time, so any Throwable, checked ones included, passes through
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e), so
        // the compiler treats that path as ended.
        throw (T) thrown;
    }
}
