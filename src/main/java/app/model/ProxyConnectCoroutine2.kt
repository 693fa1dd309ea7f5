package app.model

import android.util.Log
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Same as the pre-connect path, but passes port through to connectPooled; failure sends FIN and
 * releases the socket.
 */
suspend fun ProxyConnectCoroutine2(conn: TcpProxyHandler, newC: ObjectRef<TcpSession>, hostKey: String, port: String?) {
    try {
        conn.proxyConnect(newC.element, hostKey, port)
    } catch (e: Exception) {
        Log.e("TcpProxyHandler", "Proxy connect failed for $hostKey: ${e.message}")
        conn.sendFin(newC.element)
        conn.releaseSocket(newC.element, hostKey)
    }
}
