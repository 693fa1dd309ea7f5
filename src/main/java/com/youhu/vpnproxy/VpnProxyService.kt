package com.youhu.vpnproxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import app.model.PackageFilterMode
import app.model.PacketForwardCoroutine
import app.model.PacketSink
import app.model.ProxyConfig
import app.model.ProxyMode
import app.model.SocketProtector
import app.model.TcpProxyHandler
import app.model.VpnStartCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import monitor.ProxyMonitor
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory

/**
 * The VPN: takes the TUN, feeds its packets to the TCP handler or the DNS forwarder, writes the
 * answers back, and reports status and traffic by broadcast.
 */
class VpnProxyService : VpnService() {
    companion object {
        private const val TAG = "VpnProxySvc"
        const val ACTION_STOP = "com.youhu.vpnproxy.STOP"
        const val ACTION_STATUS = "com.youhu.vpnproxy.STATUS"
        const val ACTION_TRAFFIC = "com.youhu.vpnproxy.TRAFFIC"
        private const val CHANNEL_ID = "vpn"
        private const val RETRY_MS = 2000L
    }

    @JvmField val running = AtomicBoolean(false)
    @JvmField var tunInput: FileInputStream? = null
    private var tunOutput: FileOutputStream? = null
    private var tunFd: ParcelFileDescriptor? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var primaryHandler: TcpProxyHandler? = null
    var primaryMonitor: ProxyMonitor? = null
    /** The extraction interval in seconds (API mode). */
    var extractInterval = 0
    /** When the current API proxy was taken, in ms. */
    var configTime = 0L
    var extractJob: Job? = null
    var probeJob: Job? = null
    private var startJob: Job? = null
    private var config: ProxyConfig? = null
    private var trafficJob: Job? = null
    private val upBytes = AtomicLong()
    private val downBytes = AtomicLong()

    // The service's own HTTP requests must not loop back into the tunnel
    private val httpClient by lazy {
        OkHttpClient.Builder().socketFactory(ProtectedSocketFactory(this)).build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            teardown()
            broadcastStatus("VPN 已停止", false)
            stopSelf()
            return START_NOT_STICKY
        }
        @Suppress("DEPRECATION")
        val cfg = intent?.getSerializableExtra(VpnProxyManager.EXTRA_CONFIG) as? ProxyConfig ?: return START_NOT_STICKY
        // A start still in progress has not set running yet: a second one would build everything twice
        if (startJob?.isActive == true) return START_STICKY
        config = cfg
        upBytes.set(0)
        downBytes.set(0)
        startJob = scope.launch { VpnStartCoroutine(cfg) }
        if (trafficJob?.isActive != true) {
            trafficJob = scope.launch {
                while (isActive) {
                    delay(1000)
                    if (running.get()) broadcastTraffic()
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        teardown()
        scope.cancel()
        super.onDestroy()
    }

    fun establishVpn() {
        val cfg = config ?: throw IllegalStateException("no config")
        val builder = Builder()
        builder.setSession("VpnProxy")
        builder.setMtu(cfg.mtu)
        builder.addAddress("10.8.0.2", 32)
        builder.addRoute("0.0.0.0", 0)
        builder.addDnsServer("223.5.5.5")
        when (cfg.filterMode) {
            PackageFilterMode.WHITELIST -> cfg.packageNames.forEach { builder.addAllowedApplication(it) }
            PackageFilterMode.BLACKLIST -> cfg.packageNames.forEach { builder.addDisallowedApplication(it) }
            else -> {}
        }
        val fd = builder.establish() ?: throw IllegalStateException("VPN not prepared")
        tunFd = fd
        tunInput = FileInputStream(fd.fileDescriptor)
        tunOutput = FileOutputStream(fd.fileDescriptor)
    }

    /** One IP packet from the TUN: TCP to the handler, DNS (UDP port 53) to the upstream server. */
    fun handlePacket(packet: ByteArray) {
        if (packet.size < 20) return
        upBytes.addAndGet(packet.size.toLong())
        val ihl = (packet[0].toInt() and 0x0f) * 4
        when (packet[9].toInt() and 0xff) {
            6 -> {
                val handler = primaryHandler ?: return
                if (!handler.handlePacket(packet)) handler.rejectPacket(packet)
            }
            17 -> {
                if (packet.size < ihl + 8) return
                val dstPort = ((packet[ihl + 2].toInt() and 0xff) shl 8) or (packet[ihl + 3].toInt() and 0xff)
                if (dstPort == 53) scope.launch { PacketForwardCoroutine(this@VpnProxyService, packet) }
            }
        }
    }

    fun writeToTun(packet: ByteArray) {
        val out = tunOutput ?: return
        try {
            synchronized(out) { out.write(packet) }
            downBytes.addAndGet(packet.size.toLong())
        } catch (e: IOException) {
            Log.e(TAG, "TUN write failed: ${e.message}")
        }
    }

    /** Answers a UDP packet from the TUN with payload, addresses and ports swapped. */
    fun buildUdpReply(packet: ByteArray, ipHdrLen: Int, payload: ByteArray) {
        val total = 28 + payload.size
        val bb = ByteBuffer.allocate(total)
        bb.put(0x45.toByte()).put(0).putShort(total.toShort()).putShort(0).putShort(0)
        bb.put(64).put(17).putShort(0)
        bb.put(packet, 16, 4).put(packet, 12, 4)
        bb.put(packet, ipHdrLen + 2, 2).put(packet, ipHdrLen, 2)
        // A zero UDP checksum means "none" in IPv4
        bb.putShort((8 + payload.size).toShort()).putShort(0)
        bb.put(payload)
        val out = bb.array()
        var sum = 0
        for (i in 0 until 20 step 2) sum += ((out[i].toInt() and 0xff) shl 8) or (out[i + 1].toInt() and 0xff)
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        bb.putShort(10, (sum.inv() and 0xffff).toShort())
        writeToTun(out)
    }

    fun createNotification(text: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return builder.setContentTitle("VPN").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info).setOngoing(true).build()
    }

    fun broadcastStatus(message: String, connected: Boolean) {
        val intent = Intent(ACTION_STATUS).setPackage(packageName)
            .putExtra("message", message).putExtra("connected", connected)
        val cfg = config
        if (cfg != null && cfg.mode == ProxyMode.API) intent.putExtra("extractInterval", cfg.extractInterval)
        sendBroadcast(intent)
    }

    private fun broadcastTraffic() {
        val intent = Intent(ACTION_TRAFFIC).setPackage(packageName)
            .putExtra("downBytes", downBytes.get()).putExtra("upBytes", upBytes.get())
        if (config?.mode == ProxyMode.API) {
            intent.putExtra("extractInterval", extractInterval).putExtra("lastExtractTimeMs", configTime)
        }
        sendBroadcast(intent)
    }

    /**
     * Asks the API for a proxy until it names one: the first line of the answer is host:port.
     * Each failure is reported and retried after a short pause.
     */
    suspend fun fetchApiProxy(config: ProxyConfig): ProxyConfig {
        while (true) {
            try {
                val body = withContext(Dispatchers.IO) {
                    httpClient.newCall(Request.Builder().url(config.apiUrl).build()).execute().use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        it.body!!.string()
                    }
                }
                val line = body.trim().lineSequence().first().trim()
                val port = line.substringAfter(':').substringBefore(':').toInt()
                return ProxyConfig.copyWithServer(config, line.substringBefore(':'), port, config.username, config.password)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "API extraction failed: ${e.message}")
                broadcastStatus("提取失败，重新提取...", true)
                delay(RETRY_MS)
            }
        }
    }

    /** Switches the relay to cfg; sessions of the previous proxy are closed. */
    fun applyConfig(cfg: ProxyConfig) {
        config = cfg
        val old = primaryHandler
        if (old != null && old.config == cfg) return
        val monitor = primaryMonitor ?: ProxyMonitor(packageManager, cfg).also { primaryMonitor = it }
        primaryHandler = TcpProxyHandler(cfg, SocketProtector(this, 2), monitor, PacketSink(0, this) as (ByteArray) -> Unit, scope)
        old?.close()
    }

    fun teardown() {
        running.set(false)
        startJob?.cancel()
        extractJob?.cancel()
        probeJob?.cancel()
        primaryHandler?.close()
        primaryHandler = null
        primaryMonitor = null
        runCatching { tunInput?.close() }
        runCatching { tunOutput?.close() }
        runCatching { tunFd?.close() }
        tunInput = null
        tunOutput = null
        tunFd = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private class ProtectedSocketFactory(private val service: VpnService) : SocketFactory() {
        private val base = getDefault()
        override fun createSocket(): Socket = Socket().also { service.protect(it) }
        override fun createSocket(host: String, port: Int): Socket = base.createSocket(host, port)
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
            base.createSocket(host, port, local, localPort)
        override fun createSocket(host: InetAddress, port: Int): Socket = base.createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
            base.createSocket(host, port, local, localPort)
    }
}
