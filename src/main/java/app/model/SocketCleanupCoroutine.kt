/*
 * Runs until its scope is cancelled, sweeping the handler's socket pool every 30 seconds. Closed
 * or disconnected sockets are dropped, and keys left with empty queues are removed.
 */
package app.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.SocketCleanupCoroutine(handler: TcpProxyHandler) {
    while (isActive) {
        delay(30_000)
        for ((key, queue) in handler.socketPool.entries) {
            val iter = queue.iterator()
            while (iter.hasNext()) {
                val socket = iter.next()
                if (socket.isClosed || !socket.isConnected) {
                    // Close errors are swallowed so one bad socket cannot end the sweep.
                    try { socket.close() } catch (_: Exception) {}
                    iter.remove()
                }
            }
            if (queue.isEmpty()) handler.socketPool.remove(key)
        }
    }
}
