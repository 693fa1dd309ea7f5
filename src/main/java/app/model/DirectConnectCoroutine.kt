package app.model

import android.util.Log
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Bypasses the pool; on failure sends FIN and releases the socket under key.
 */
suspend fun DirectConnectCoroutine(handler: TcpProxyHandler, sessionRef: ObjectRef<TcpSession>, key: String) {
    try {
        handler.directConnect(sessionRef.element, key)
    } catch (e: Exception) {
        Log.e("TcpProxyHandler", "Direct connect failed for $key: ${e.message}")
        handler.sendFin(sessionRef.element)
        handler.releaseSocket(sessionRef.element, key)
    }
}
