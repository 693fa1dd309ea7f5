/*
 * Starts the VPN if it is not already running. In API mode with a non-blank URL it first fetches a
 * proxy config. It then brings up the foreground service and tunnel, wires a TcpProxyHandler and
 * TUN reader into the service, and launches background jobs. Any exception during startup
 * broadcasts a failure and tears the service down.
 */
package app.model

import android.util.Log
import monitor.ProxyMonitor
import com.youhu.vpnproxy.VpnProxyService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun VpnProxyService.VpnStartCoroutine(config: ProxyConfig) {
    // A repeated start returns early and leaves the existing tunnel untouched.
    if (running.get()) {
        Log.w("VpnProxySvc", "VPN already running")
        return
    }

    // Fetch proxy from API before starting VPN
    val resolvedConfig = if (config.mode == ProxyMode.API && config.apiUrl.isNotBlank()) {
        // The fetched config is used for the rest of startup, but the original config still
        // supplies extractInterval and the extract loop.
        fetchApiProxy(config)
    } else {
        config
    }

    try {
        withContext(Dispatchers.Main) {
            ForegroundStarter(this@VpnStartCoroutine, null).invokeSuspend(Unit)
        }

        establishVpn()
        // Set only after establishVpn returns, so a throw there never marks the service running.
        running.set(true)

        if (resolvedConfig.mode == ProxyMode.API) {
            val text = "Connected to ${resolvedConfig.host}"
            startForeground(1, createNotification(text))
        } else {
            val text = "Verifying ${resolvedConfig.host}"
            startForeground(1, createNotification(text))
        }

        val monitor = ProxyMonitor(packageManager, resolvedConfig)
        val tcpProtector = SocketProtector(this, 2)
        val handler = TcpProxyHandler(
            config = resolvedConfig,
            protector = tcpProtector,
            appResolver = monitor,
            packetWriter = PacketSink(0, this) as (ByteArray) -> Unit,
            scope = scope,
        )
        primaryHandler = handler
        primaryMonitor = monitor

        scope.launch(Dispatchers.IO) { TunReader(this@VpnStartCoroutine, null).invokeSuspend(Unit) }

        val statusMsg = if (resolvedConfig.mode == ProxyMode.API) {
            "API 代理已连接: ${resolvedConfig.host}:${resolvedConfig.port}"
        } else {
            "${resolvedConfig.type.name} 代理已连接: ${resolvedConfig.host}:${resolvedConfig.port}"
        }

        if (resolvedConfig.mode == ProxyMode.API) {
            broadcastStatus(statusMsg, true)
            applyConfig(resolvedConfig)
            extractInterval = config.extractInterval
            configTime = System.currentTimeMillis()
            // Cancelling first keeps only one extract loop started from this service.
            extractJob?.cancel()
            extractJob = scope.launch(Dispatchers.IO) { ProxyExtractLoop(config.extractInterval, config) }
        } else {
            broadcastStatus("正在验证代理...", true)
        }

        // Async proxy verification — does not block VPN startup
        probeJob = scope.launch(Dispatchers.IO) { AuthProbeCoroutine(resolvedConfig, statusMsg) }

    } catch (e: Exception) {
        Log.e("VpnProxySvc", "VPN start failed", e)
        val errMsg = "连接失败: ${e.message}"
        broadcastStatus(errMsg, false)
        teardown()
    }
}
