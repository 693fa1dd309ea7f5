package app.model

import android.util.Log
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Same as the pre-connect path, but passes hostOverride through to proxyConnect; failure sends FIN and
 * releases the socket.
 */
suspend fun ProxyConnectCoroutine2(handler: TcpProxyHandler, sessionRef: ObjectRef<TcpSession>, key: String, hostOverride: String?) {
    try {
        handler.proxyConnect(sessionRef.element, key, hostOverride)
    } catch (e: Exception) {
        Log.e("TcpProxyHandler", "Proxy connect failed for $key: ${e.message}")
        handler.sendFin(sessionRef.element)
        handler.releaseSocket(sessionRef.element, key)
    }
}
