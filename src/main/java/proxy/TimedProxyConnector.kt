/*
 * Opens a socket to the configured HTTP proxy, sends one CONNECT for the target and returns the
 * socket once the reply's status line holds 200, so the caller can send tunnel bytes on it. The
 * protector callback runs first. The reply is read byte by byte only up to the blank line, so none
 * of the tunnel's data is consumed. Any failure closes the socket before the exception is
 * rethrown.
 */
package proxy

import android.util.Base64
import android.util.Log
import app.model.ProxyConfig
import app.model.SocketCloser
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Opens a tunnel to host:port through the config's HTTP proxy with CONNECT; the socket is
 * protected before it connects, and the connect gives up after timeoutSeconds.
 */
class TimedProxyConnector(
    private val config: ProxyConfig,
    private val protector: SocketCloser,
    private val timeoutSeconds: Int
) {
    fun connect(targetHost: String, targetPort: Int): Socket {
        val sock = Socket()
        try {
            protector.invoke(sock)
            // The protector runs before connect so the proxy connection is not itself
            // routed back into the tunnel.
            sock.connect(InetSocketAddress(config.host, config.port), timeoutSeconds * 1000)
            // Zero means reads never time out, so the connect timeout does not carry over to the
            // tunnel.
            sock.soTimeout = 0

            val output = sock.getOutputStream()
            val input = sock.getInputStream()
            var auth = ""
            if (!config.username.isNullOrEmpty()) {
                val token = Base64.encodeToString("${config.username}:${config.password ?: ""}".toByteArray(), Base64.NO_WRAP)
                auth = "Proxy-Authorization: Basic $token\r\n"
            }
            // The final CRLF is the blank line that ends the headers; auth, when present, already
            // ends in its own CRLF.
            val connectStr = "CONNECT $targetHost:$targetPort HTTP/1.1\r\nHost: $targetHost:$targetPort\r\n$auth\r\n"
            output.write(connectStr.toByteArray())
            output.flush()

            val connectResponse = mutableListOf<Byte>()
            var matchIdx = 0
            val terminator = byteArrayOf(13, 10, 13, 10) // \r\n\r\n
            var b: Int
            while (input.read().also { b = it } != -1) {
                connectResponse.add(b.toByte())
                if (b.toByte() == terminator[matchIdx]) {
                    matchIdx++
                    if (matchIdx == terminator.size) break
                } else {
                    // On a mismatch, a CR can still start a new terminator; e.g. CR LF CR CR LF CR
                    // LF drops back to 1 at the second CR and completes at the last LF.
                    matchIdx = if (b.toByte() == terminator[0]) 1 else 0
                }
            }

            if (connectResponse.isEmpty()) {
                throw IOException("No CONNECT response from proxy")
            }
            val statusLine = String(connectResponse.toByteArray()).split("\r\n").firstOrNull() ?: ""
            if (!statusLine.contains("200")) {
                throw IOException("CONNECT rejected: ${statusLine.trim()}")
            }
            Log.d("TcpProxyHandler", "CONNECT success -> $targetHost:$targetPort")
            return sock
        } catch (e: Exception) {
            runCatching { sock.close() }
            throw e
        }
    }
}
