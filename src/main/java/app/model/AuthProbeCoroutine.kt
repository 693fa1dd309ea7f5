package app.model

import android.util.Log
import com.youhu.vpnproxy.VpnProxyService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proxy.TimedProxyConnector

/**
 * Checks the proxy by opening a tunnel through it to its own address, then reports statusMsg,
 * or the failure and tears the VPN down.
 */
suspend fun VpnProxyService.AuthProbeCoroutine(config: ProxyConfig, statusMsg: String) {
    val handler = primaryHandler ?: return
    try {
        probeProxy(handler, config)
        if (running.get()) broadcastStatus(statusMsg, true)
    } catch (e: Exception) {
        Log.e("VpnProxySvc", "Proxy check failed: ${e.message}")
        if (running.get()) {
            broadcastStatus("代理验证失败: ${e.message}", false)
            teardown()
        }
    }
}

// Socks5Client for SOCKS5, TimedProxyConnector for HTTP, as the relay picks them
internal suspend fun probeProxy(handler: TcpProxyHandler, config: ProxyConfig) {
    withContext(Dispatchers.IO) {
        val socket = if (config.type == ProxyType.HTTP) {
            TimedProxyConnector(config, SocketCloser(handler, 1), 15).connect(config.host, config.port)
        } else {
            Socks5Client(config, SocketCloser(handler, 0)).connect(config.host, config.port)
        }
        socket.close()
    }
}
