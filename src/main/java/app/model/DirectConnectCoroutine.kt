package app.model

import android.util.Log
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Bypasses the pool; on failure sends FIN and releases the socket under hostKey.
 */
suspend fun DirectConnectCoroutine(h: TcpProxyHandler, ref: ObjectRef<TcpSession>, hostKey: String) {
    try {
        h.directConnect(ref.element, hostKey)
    } catch (e: Exception) {
        Log.e("TcpProxyHandler", "Direct connect failed for $hostKey: ${e.message}")
        h.sendFin(ref.element)
        h.releaseSocket(ref.element, hostKey)
    }
}
