/*
 * Opens a proxy connection for the session under key with no host override. On any exception it
 * logs the error, sends FIN and releases the socket.
 */
package app.model

import android.util.Log
import kotlin.jvm.internal.Ref.ObjectRef

suspend fun PreConnectCoroutine(handler: TcpProxyHandler, sessionRef: ObjectRef<TcpSession>, key: String) {
    try {
        handler.proxyConnect(sessionRef.element, key, null)
    } catch (e: Exception) {
        Log.e("TcpProxyHandler", "Proxy pre-connect failed for $key: ${e.message}")
        handler.sendFin(sessionRef.element)
        handler.releaseSocket(sessionRef.element, key)
    }
}
