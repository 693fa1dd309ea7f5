package app.model;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

// Connects to destination directly in a coroutine (no proxy)
public final class DirectConnectTask extends C0.g_2 implements I0.p_2 {
    public final TcpProxyHandler handler;
    public final int address;
    public final int port;
    public final String host;
    public final TcpSession connection;
    public final String label;

    public DirectConnectTask(TcpProxyHandler tcpProxyHandler, int address, int port, String host, TcpSession tcpSession, String label, A0.d_2 continuation) {
        super(continuation);
        this.handler = tcpProxyHandler;
        this.address = address;
        this.port = port;
        this.host = host;
        this.connection = tcpSession;
        this.label = label;
    }

    @Override
    public final A0.d_2 a(Object value, A0.d_2 continuation) {
        return new DirectConnectTask(this.handler, this.address, this.port, this.host, this.connection, this.label, continuation);
    }

    @Override
    public final Object c(Object scope, Object completion) {
        return ((DirectConnectTask) a((Q0.r_2) scope, (A0.d_2) completion)).e(x0.e_2.c);
    }

    @Override
    public final Object e(Object result) {
        int dstPort = this.port;
        TcpProxyHandler tcpProxyHandler = this.handler;
        l.a_2.Q(result);
        try {
            Socket socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(262144);
            socket.setReceiveBufferSize(262144);
            socket.setKeepAlive(true);
            tcpProxyHandler.protector.protect(socket);
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(TcpProxyHandler.ipToBytes(this.address)), dstPort), 10000);
            socket.setSoTimeout(30000);
            return socket;
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("TcpProxyHandler", "Direct connect failed to " + this.host + ":" + dstPort + ": " + message);
            TcpSession tcpSession = this.connection;
            TcpProxyHandler.sendFin(tcpProxyHandler, tcpSession);
            tcpProxyHandler.releaseSocket(tcpSession, this.label);
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
