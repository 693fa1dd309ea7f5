package app.model

import com.youhu.vpnproxy.VpnProxyService
import kotlinx.coroutines.delay

/**
 * API mode: every interval seconds takes a new proxy from the API, checks it and switches the
 * relay to it; a proxy that fails the check is reported and another is extracted at once.
 */
suspend fun VpnProxyService.ProxyExtractLoop(interval: Int, config: ProxyConfig) {
    while (running.get()) {
        delay(interval * 1000L)
        if (!running.get()) return
        broadcastStatus("正在提取新IP...", true)
        while (running.get()) {
            val next = fetchApiProxy(config)
            val hostPort = "${next.host}:${next.port}"
            broadcastStatus("正在验证新代理: $hostPort", true)
            val handler = primaryHandler ?: return
            val ok = try {
                probeProxy(handler, next)
                true
            } catch (e: Exception) {
                false
            }
            if (ok) {
                applyConfig(next)
                configTime = System.currentTimeMillis()
                broadcastStatus("API 代理已连接: $hostPort", true)
                break
            }
            broadcastStatus("提取失败，重新提取...", true)
            delay(2000)
        }
    }
}
