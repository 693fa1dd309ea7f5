package app.model

import android.util.Log
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * On failure the connection gets a FIN and its socket is released, so nothing stays half-open.
 */
suspend fun PreConnectCoroutine(h: TcpProxyHandler, ref: ObjectRef<TcpSession>, hostKey: String) {
    try {
        h.proxyConnect(ref.element, hostKey, null)
    } catch (e: Exception) {
        Log.e("TcpProxyHandler", "Proxy pre-connect failed for $hostKey: ${e.message}")
        h.sendFin(ref.element)
        h.releaseSocket(ref.element, hostKey)
    }
}
