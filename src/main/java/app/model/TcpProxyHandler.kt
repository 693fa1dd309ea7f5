package app.model

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import monitor.ProxyMonitor
import net.IpAddress
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Relays TCP connections read from a tunnel by acting as the remote end toward the client. It
 * answers the handshake locally, then carries the payload over either an HTTP CONNECT or SOCKS5
 * proxy or a direct socket.
 */
class TcpProxyHandler(
    @JvmField val config: ProxyConfig,
    @JvmField val protector: (Socket) -> Any?,
    private val appResolver: ProxyMonitor,
    private val packetWriter: (ByteArray) -> Unit,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "TcpProxyHandler"
        /**
         * Shared by every handler instance; its low 16 bits become the IP identification field of
         * each generated packet.
         */
        @JvmField val connectionIdCounter = AtomicInteger(0)
    }

    /**
     * Lowercased and trimmed once so isHostAllowed only has to normalise the host it is given.
     */
    private val allowedDomains = config.domainNames
        .map { it.lowercase().trim() }
        .toSet()
    private val filterMode = config.domainFilterMode

    /**
     * Keyed by "srcIp:srcPort->dstIp:dstPort" built from the raw signed ints, so a key is only
     * compared against keys built the same way.
     */
    private val sessions = ConcurrentHashMap<String, TcpSession>()
    /**
     * Idle sockets keyed by "host:port". Only HTTP-port sessions ever set a host, so only those
     * are pooled.
     */
    val socketPool = ConcurrentHashMap<String, ConcurrentLinkedQueue<Socket>>()
    private val maxPoolSize = 5
    @Volatile private var running = true

    init {
        scope.launch {
            // Every 10s, remove pooled sockets that have pending data or are dead.
            // Uses setSoTimeout(1) + read() in try/catch: SocketTimeoutException means
            // no data pending, anything else (EOF, data, IOException) means the socket can't be reused.
            while (running) {
                delay(10_000)
                if (!running) break
                socketPool.forEach { (hostPort, queue) ->
                    val iter = queue.iterator()
                    // Sockets are taken out of the queue while probed and the healthy ones put back
                    // after, so a session never polls a socket that the probe is reading
                    val healthy = ArrayList<Socket>()
                    while (iter.hasNext()) {
                        val socket = iter.next()
                        if (!queue.remove(socket)) continue
                        var hasData = false
                        try {
                            val input = socket.getInputStream()
                            // A 1 ms timeout turns the blocking read into a quick probe. It is
                            // reset to 0 afterwards because pooled sockets are later read with no
                            // timeout.
                            socket.soTimeout = 1
                            input.read()
                            // read() returned -1 (EOF) or a byte → remote closed or has data
                            hasData = true
                        } catch (_: SocketTimeoutException) {
                            // no data pending → healthy, keep
                        } catch (_: Exception) {
                            // closed, reset, or broken → remove
                            hasData = true
                        }
                        runCatching { socket.soTimeout = 0 }
                        if (hasData) {
                            runCatching { socket.close() }
                        } else healthy.add(socket)
                    }
                    queue.addAll(healthy)
                    // Empty queues are dropped so the map does not keep entries for hosts that are
                    // no longer used; compute keeps this atomic with releaseSocket's add.
                    socketPool.computeIfPresent(hostPort) { _, q -> q.takeIf { it.isNotEmpty() } }
                }
            }
        }
    }

    /**
     * Takes one IPv4 packet and returns true only when it belongs to a session this handler
     * tracks. Non-TCP or truncated packets return false without side effects.
     */
    fun handlePacket(packet: ByteArray): Boolean {
        if (packet.size < 20) return false
        val bb = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        // IHL is counted in 32-bit words, so 5 gives a 20-byte IP header.
        val ihl = ((packet[0].toInt() and 0x0f)) * 4
        if (packet.size < ihl + 20) return false
        val protocol = packet[9].toInt() and 0xFF
        if (protocol != 6) return false
        val tcpStart = ihl

        val srcIp = bb.getInt(12)
        val dstIp = bb.getInt(16)
        val srcPort = ((packet[tcpStart].toInt() and 0xff) shl 8) or (packet[tcpStart + 1].toInt() and 0x00ff)
        val dstPort = ((packet[tcpStart + 2].toInt() and 0xff) shl 8) or (packet[tcpStart + 3].toInt() and 0x00ff)
        // Masked to an unsigned 32-bit value so sequence arithmetic, such as adding the payload
        // length, does not go negative.
        val seq = bb.getInt(tcpStart + 4).toLong() and 0xFFFFFFFFL
        // Data offset is also in 32-bit words; the payload starts after any TCP options.
        val dataOffset = ((packet[tcpStart + 12].toInt() and 0xf0) shr 4) * 4
        val flags = packet[tcpStart + 13].toInt()
        val payloadOffset = tcpStart + dataOffset
        val payloadLen = packet.size - payloadOffset

        val key = "$srcIp:$srcPort->$dstIp:$dstPort"

        var session = sessions[key]

        // SYN only (no SYN+ACK) - client wants to connect
        if ((flags and 0x02) != 0 && (flags and 0x10) == 0) {
            // Track TCP connection
            val tracker = appResolver.tracker
            val dstIpStr = intToBytes(dstIp).joinToString(".") { ((it.toInt() and 0xff).toString()) }
            tracker.connections["$dstIpStr:$dstPort:tcp"] = ConnEntry(dstIpStr, dstPort)
            // A repeated SYN for an existing key does not create a second session or send a second
            // SYN-ACK.
            if (session == null) {
                session = TcpSession(srcIp, srcPort, dstIp, dstPort, seq, bb)
                sessions[key] = session
                // Send SYN-ACK back to client
                val noData = byteArrayOf()
                // For example, a client SYN with sequence 1000 is answered with ack 1001.
                val clientAck = session.clientSeq + 1  // SYN consumes one sequence number
                val serverSeq = session.serverSeqBase
                val synAck = buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort, serverSeq, clientAck, 0x12, noData)
                packetWriter(synAck)
                session.serverSeqBase += 1  // SYN-ACK consumes one sequence number
                session.clientSeq = clientAck
                Log.d(TAG, "TCP handshake: SYN received for $key, sent SYN-ACK")
                // With no domain filter there is nothing to inspect, so the upstream connection
                // starts right away instead of waiting for the first payload.
                if (config.domainFilterMode == DomainFilterMode.NONE) {
                    session.handshakeDone = true
                    scope.launch {
                        try {
                            proxyConnect(session!!, key, null)
                        } catch (e: Exception) {
                            Log.e(TAG, "CONNECT failed for $key: ${e.javaClass.simpleName}: ${e.message}")
                            sendReset(session!!)
                            sessions.remove(key)
                        }
                    }
                }
            }
        }

        // RST - client aborted the connection
        if ((flags and 0x04) != 0) {
            // The session is removed; its socket goes back to the pool only under releaseSocket's
            // conditions.
            session?.let { releaseSocket(it, key) }
            return session != null
        }

        // First ACK after SYN-ACK - mark handshake done
        if ((flags and 0x10) != 0 && session != null && !session.handshakeDone) {
            session.handshakeDone = true
            session.awaitingFirstPayload = true
            Log.d(TAG, "TCP handshake complete for $key, awaiting first payload for domain extraction")
        }

        // A segment that does not start at the next expected byte, such as a retransmission, is
        // acknowledged again and not relayed a second time.
        if (payloadLen > 0 && session != null && seq != (session.clientSeq and 0xFFFFFFFFL)) {
            packetWriter(buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort, session.serverSeqBase, session.clientSeq, 0x10, byteArrayOf()))
            return true
        }

        // Handle data packets
        if (payloadLen > 0 && session != null) {
            val payload = packet.copyOfRange(payloadOffset, packet.size)
            // The next byte expected from the client. For example, seq 1000 with 500 payload bytes
            // gives ack 1500.
            session.clientSeq = seq + payloadLen

            // On first data packet after handshake: extract domain and connect
            if (session.awaitingFirstPayload) {
                session.awaitingFirstPayload = false
                session.pendingData.add(payload)

                // Extract hostname from first payload for filter mode
                val port = session.dstPort
                var hostOverride: String? = null
                if (port == 80 || port == 8000 || port == 8080) {
                    try {
                        // Only the first 2048 bytes are searched. The pattern stops at ':' so a
                        // port after the host is not captured.
                        val text = String(payload, 0, minOf(payload.size, 2048))
                        hostOverride = Regex("(?i)Host:\\s*([^\\r\\n:]+)", RegexOption.MULTILINE)
                            .find(text)?.groupValues?.get(1)
                    } catch (_: Exception) {}
                }
                if (hostOverride == null) {
                    // Try TLS SNI (port 443)
                    try {
                        // Requires a TLS handshake record (type 0x16) that fits in this packet and
                        // holds a ClientHello (handshake type 0x01). A hello split across segments
                        // yields no host.
                        if (port == 443 && payload.size >= 5
                            && (payload[0].toInt() and 0xff) == 0x16
                            && (((payload[3].toInt() and 0xff) shl 8) or (payload[4].toInt() and 0xff)) + 5 <= payload.size
                            && payload.size >= 9 && (payload[5].toInt() and 0xff) == 0x01
                        ) {
                            // Skip session id, cipher suites and compression methods to reach the extensions
                            var off = 43
                            if (off < payload.size) {
                                val idLen = payload[off].toInt() and 0xff
                                // Steps past the session id and the 2-byte cipher suite length,
                                // which is read back at off-2.
                                off += 1 + idLen + 2
                                if (off <= payload.size) {
                                    val csLen = ((payload[off - 2].toInt() and 0xff) shl 8) or (payload[off - 1].toInt() and 0xff)
                                    off += csLen + 1
                                    if (off <= payload.size) {
                                        val cmLen = payload[off - 1].toInt() and 0xff
                                        // Skips the compression methods and the 2-byte extensions
                                        // length; extEnd is clamped to the packet size.
                                        var extOff = off + cmLen + 2
                                        if (extOff <= payload.size) {
                                            val extEnd = minOf(extOff + (((payload[extOff - 2].toInt() and 0xff) shl 8) or (payload[extOff - 1].toInt() and 0xff)), payload.size)
                                            while (extOff + 4 <= extEnd) {
                                                val extType = ((payload[extOff].toInt() and 0xff) shl 8) or (payload[extOff + 1].toInt() and 0xff)
                                                val extLen = ((payload[extOff + 2].toInt() and 0xff) shl 8) or (payload[extOff + 3].toInt() and 0xff)
                                                if (extType == 0x0000) {
                                                    // Inside the server_name extension: a 2-byte list
                                                    // length, then the name type at +6, which must be 0
                                                    // (host name), then a 2-byte name length and the
                                                    // name at +9.
                                                    if (extOff + 9 > extEnd || payload[extOff + 6].toInt() and 0xff != 0) break
                                                    val sniLen = ((payload[extOff + 7].toInt() and 0xff) shl 8) or (payload[extOff + 8].toInt() and 0xff)
                                                    if (extOff + 9 + sniLen > extEnd) break
                                                    hostOverride = String(payload, extOff + 9, sniLen)
                                                    break
                                                }
                                                extOff += 4 + extLen
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {}
                }
                // Blank hosts, or hosts containing whitespace or control characters, become null.
                // The filter then treats them as unknown.
                hostOverride = hostOverride?.trim()?.takeIf { h ->
                    h.isNotEmpty() && h.none { it.isWhitespace() || it.isISOControl() }
                }
                if (hostOverride != null)
                    Log.d(TAG, "Extracted host from payload: $hostOverride (port ${session.dstPort})")

                // A null host always takes the proxy path. WHITELIST proxies listed domains and
                // their subdomains; BLACKLIST proxies everything else; the rest connect directly.
                val allowed = when (filterMode) {
                    DomainFilterMode.NONE -> true
                    DomainFilterMode.WHITELIST -> hostOverride == null || isHostAllowed(hostOverride)
                    DomainFilterMode.BLACKLIST -> hostOverride == null || !isHostAllowed(hostOverride)
                }

                if (allowed) {
                    scope.launch {
                        try {
                            proxyConnect(session!!, key, hostOverride)
                        } catch (e: Exception) {
                            Log.e(TAG, "CONNECT failed for $key: ${e.javaClass.simpleName}: ${e.message}")
                            sendReset(session!!)
                            sessions.remove(key)
                        }
                    }
                } else {
                    Log.d(TAG, "Domain filter: direct connect for hostOverride=$hostOverride")
                    scope.launch {
                        try {
                            directConnect(session!!, key)
                        } catch (e: Exception) {
                            Log.e(TAG, "Direct connect failed for $key: ${e.javaClass.simpleName}: ${e.message}")
                            sendReset(session!!)
                            sessions.remove(key)
                        }
                    }
                }
            } else {
                // Output is null until the connect coroutine finishes. Data arriving in the
                // meantime is queued behind the first payload and keeps its order: the session's
                // lock keeps this apart from the coroutine sending the queue.
                synchronized(session) {
                    val output = session.proxyOutStream
                    if (output != null) {
                        try {
                            output.write(payload)
                            output.flush()
                        } catch (e: IOException) {
                            Log.e(TAG, "Write to proxy failed for $key: ${e.message}")
                            releaseSocket(session, key)
                        }
                    } else {
                        session.pendingData.add(payload)
                    }
                }
            }

            // Send ACK back to client
            val ack = buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort, session.serverSeqBase, session.clientSeq, 0x10, byteArrayOf())
            packetWriter(ack)
        }

        // Client has no more data to send (FIN)
        if ((flags and 0x01) != 0 && session != null) {
            session.clientFinReceived = true
            // Acknowledge the client's FIN
            val finAck = buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort, session.serverSeqBase, session.clientSeq + 1, 0x10, byteArrayOf())
            packetWriter(finAck)
            // The socket is released only after both directions have closed. A half-closed HTTP
            // session is marked reusable so it can be pooled later.
            if (session.serverFinSent) {
                // Both sides are done, release the socket
                releaseSocket(session, key)
            } else if (session.dstHost != null && !session.shouldPool) {
                session.shouldPool = true
                Log.d(TAG, "Pooling socket for ${session.dstHost}:${session.dstPort} ($key)")
            }
        }

        return session != null
    }

    /**
     * Builds a 20-byte IPv4 header and a 20-byte TCP header with no options, followed by data,
     * with both checksums filled in.
     */
    private fun buildPacket(srcIp: Int, dstIp: Int, srcPort: Int, dstPort: Int, seq: Long, ack: Long, flags: Int, data: ByteArray): ByteArray {
        // Build IP header + TCP segment
        val ipTcpLen = 40 + data.size
        val bb = ByteBuffer.allocate(ipTcpLen).order(ByteOrder.BIG_ENDIAN)
        // 0x45 means IPv4 with a 5-word header. The TTL 0x40 is 64 and protocol 6 is TCP.
        bb.put(0x45.toByte())
        bb.put(0x00.toByte())
        bb.putShort(ipTcpLen.toShort())
        bb.putShort(connectionIdCounter.incrementAndGet().toShort())
        bb.putShort(0x0000.toShort())
        bb.put(0x40.toByte())
        bb.put(0x06.toByte())
        // Checksum placeholder
        bb.putShort(0x0000.toShort())
        bb.putInt(srcIp)
        bb.putInt(dstIp)

        // IP checksum computation
        val ipHdr = bb.array().copyOfRange(0, 20)
        var sum = 0
        for (i in 0 until 20 step 2) {
            sum += if (i + 1 < 20) ((ipHdr[i].toInt() and 0xFF) shl 8) or (ipHdr[i + 1].toInt() and 0xFF) else ((ipHdr[i].toInt() and 0xFF) shl 8)
        }
        // Folds carries back into the low 16 bits as one's-complement addition requires; offset 10
        // holds the IP header checksum.
        while (sum shr 16 != 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        bb.putShort(10, (sum.inv() and 0xFFFF).toShort())

        // TCP header
        bb.putShort(srcPort.toShort())
        bb.putShort(dstPort.toShort())
        bb.putInt(seq.toInt())
        bb.putInt(ack.toInt())
        bb.put(0x50.toByte())  // data offset=5 (20 bytes)
        bb.put(flags.toByte())
        bb.putShort(0xFFFF.toShort())  // window size
        bb.putShort(0x0000.toShort())  // checksum placeholder
        bb.putShort(0x0000.toShort())  // urgent pointer
        if (data.isNotEmpty()) {
            bb.put(data)
        }

        // TCP checksum
        val ipSrc = intToBytes(srcIp)
        val ipDst = intToBytes(dstIp)
        val tcpLen = 20 + data.size
        // Pseudo-header: source and destination addresses, protocol and TCP length are summed but
        // not sent.
        sum = ((ipSrc[0].toInt() and 0xFF) shl 8) or (ipSrc[1].toInt() and 0xFF)
        sum += ((ipSrc[2].toInt() and 0xFF) shl 8) or (ipSrc[3].toInt() and 0xFF)
        sum += ((ipDst[0].toInt() and 0xFF) shl 8) or (ipDst[1].toInt() and 0xFF)
        sum += ((ipDst[2].toInt() and 0xFF) shl 8) or (ipDst[3].toInt() and 0xFF)
        sum += 0x0006  // protocol
        sum += tcpLen
        // TCP header + data for checksum
        val tcpHdr = bb.array().copyOfRange(20, 40 + data.size)
        for (i in tcpHdr.indices step 2) {
            // An odd final byte is padded with a zero low byte.
            sum += if (i + 1 < tcpHdr.size) ((tcpHdr[i].toInt() and 0xFF) shl 8) or (tcpHdr[i + 1].toInt() and 0xFF) else ((tcpHdr[i].toInt() and 0xFF) shl 8)
        }
        while (sum shr 16 != 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        // 36 = 20-byte IP header + 16, the TCP checksum field.
        bb.putShort(36, (sum.inv() and 0xFFFF).toShort())

        return bb.array()
    }

    /**
     * Always removes the session. The socket is pooled only if the session is reusable, has a
     * host, the server has not sent FIN, the socket is still connected, and the queue holds fewer
     * than maxPoolSize sockets; otherwise it is closed.
     */
    fun releaseSocket(session: TcpSession, key: String) {
        sessions.remove(key)
        val sock = session.proxySocket
        // proxyInStream is cleared when the session's reader has stopped; a socket still read by it
        // is never pooled, as that reader would take the next session's data.
        val hostPort: String? = if (session.shouldPool && session.dstHost != null && !session.serverFinSent && session.proxyInStream == null) {
            "${session.dstHost}:${session.dstPort}"
        } else null
        if (hostPort != null && sock != null && !sock.isClosed && sock.isConnected) {
            var pooled = false
            val queue = socketPool.compute(hostPort) { _, q ->
                (q ?: ConcurrentLinkedQueue()).also { if (it.size < maxPoolSize) pooled = it.add(sock) }
            }!!
            if (pooled) {
                Log.d(TAG, "Pooled $hostPort, pool size=${queue.size}")
                return
            }
        }
        try {
            sock?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Matches the exact domain or any subdomain. "a.example.com" matches "example.com", but
     * "badexample.com" does not.
     */
    fun isHostAllowed(host: String): Boolean {
        val h = host.lowercase().trim()
        return allowedDomains.any { domain ->
            h == domain || h.endsWith(".$domain")
        }
    }

    // Answers a packet without a known session with RST+ACK
    fun rejectPacket(packet: ByteArray) {
        if (packet.size < 40) return
        val bb = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        val ihl = (bb.get(0).toInt() and 0x0f) * 4
        if (packet.size < ihl + 20) return
        val srcIp = bb.getInt(12)
        val dstIp = bb.getInt(16)
        val srcPort = ((bb.get(ihl).toInt() and 0xff) shl 8) or (bb.get(ihl + 1).toInt() and 0xff)
        val dstPort = ((bb.get(ihl + 2).toInt() and 0xff) shl 8) or (bb.get(ihl + 3).toInt() and 0xff)
        val flags = bb.get(ihl + 13).toInt()
        val seq = bb.getInt(ihl + 4)
        val isSyn = (flags and 0x02) != 0
        val payloadLen = packet.size - ihl - ((bb.get(ihl + 12).toInt() and 0xff) shr 4 and 0x0f) * 4
        if (!isSyn && payloadLen <= 0) return
        // The RST uses the client's acknowledgment number as its sequence number and acknowledges
        // the segment, SYN included, so the client accepts it
        val rstAck = (seq.toLong() and 0xFFFFFFFFL) + payloadLen.coerceAtLeast(0) + (if (isSyn) 1 else 0)
        val rst = buildPacket(dstIp, srcIp, dstPort, srcPort, bb.getInt(ihl + 8).toLong() and 0xFFFFFFFFL, rstAck, 0x14, byteArrayOf())
        packetWriter(rst)
    }

    private fun sendReset(session: TcpSession) {
        val rst = buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort,
            session.serverSeqBase, session.clientSeq, 0x14, byteArrayOf())
        packetWriter(rst)
    }

    /**
     * Tells the client the server side is done: a FIN+ACK as pumpProxyToClient sends it.
     */
    fun sendFin(session: TcpSession) {
        val finPacket = buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort,
            session.serverSeqBase, session.clientSeq, 0x11, byteArrayOf())
        packetWriter(finPacket)
    }

    suspend fun proxyConnect(session: TcpSession, key: String, hostOverride: String?) {
        val targetHost = hostOverride ?: IpAddress.intToString(session.dstIP)
        val targetPort = session.dstPort
        var reused: Socket? = null
        // Only these ports are eligible for pooling; other ports always open a fresh proxy
        // connection.
        val isHttp = (targetPort == 80 || targetPort == 8080 || targetPort == 8000)
        if (isHttp) session.dstHost = targetHost
        val hostPort = "$targetHost:$targetPort"
        if (isHttp) {
            val pool = socketPool[hostPort]
            if (pool != null) {
                var pooled: Socket? = pool.poll()
                if (pooled != null && !pooled.isClosed && pooled.isConnected) {
                    // Check if pooled socket has pending data (e.g. the server already closed it)
                    try {
                        // Pending bytes on an idle pooled socket mean it cannot carry a new
                        // request cleanly.
                        if (pooled.getInputStream().available() > 0) {
                            Log.d(TAG, "Pooled $hostPort has pending data, discarding")
                            pooled.close()
                            pooled = null
                        }
                    } catch (_: Exception) {
                        try { pooled?.close() } catch (_: Exception) {}
                        pooled = null
                    }
                } else {
                    try { pooled?.close() } catch (_: Exception) {}
                    pooled = null
                }
                reused = pooled
                socketPool.computeIfPresent(hostPort) { _, q -> q.takeIf { it.isNotEmpty() } }
            }
        }
        val socket: Socket = if (reused != null) {
            Log.i(TAG, "Reusing pooled connection for $hostPort ($key)")
            reused
        } else {
            // SOCKS5 configs go through Socks5Client, HTTP ones through TimedProxyConnector
            withContext(Dispatchers.IO) {
                ProxyConnectCoroutine(this@TcpProxyHandler, targetHost, targetPort, session, key, null).invokeSuspend(Unit) as Socket
            }
        }
        session.proxySocket = socket
        // A session that the client reset while connecting was released with no socket to close
        if (sessions[key] !== session) {
            runCatching { socket.close() }
            return
        }
        session.proxyInStream = socket.getInputStream()
        val output = socket.getOutputStream()
        // Under the session's lock, so no segment is queued after the snapshot or written ahead of
        // the queue.
        synchronized(session) {
            session.proxyOutStream = output

            // The snapshot is cleared before it is written so each queued buffer is sent once.
            val pendingList = session.pendingData.toList()
            session.pendingData.clear()
            for (data in pendingList) {
                output.write(data as ByteArray)
            }
            output.flush()
        }

        scope.launch(Dispatchers.IO) { pumpProxyToClient(session, key) }
    }

    fun pumpProxyToClient(session: TcpSession, key: String) {
        val input = session.proxyInStream ?: return
        // 1460 bytes keeps each relayed segment within a 1500-byte MTU, because the built headers
        // add 40 bytes.
        val buffer = ByteArray(1460)

        try {
            while (running) {
                val n = input.read(buffer)
                if (n < 0) {
                    // Server closed the connection gracefully (FIN). Relay it to the TUN client.
                    val finPacket = buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort,
                        session.serverSeqBase, session.clientSeq, 0x11, byteArrayOf())
                    packetWriter(finPacket)
                    // Server consumed one seq for FIN; next server byte starts after it.
                    session.serverSeqBase += 1
                    session.serverFinSent = true
                    // Release only once the client has sent its FIN as well.
                    if (session.clientFinReceived) releaseSocket(session, key)
                    break
                }
                if (n > 0) {
                    val data = buffer.copyOf(n)
                    // Data packets acknowledge everything received from the client so far.
                    val packet = buildPacket(session.dstIP, session.srcIP, session.dstPort, session.srcPort,
                        session.serverSeqBase, session.clientSeq, 0x18, data)
                    packetWriter(packet)
                    session.serverSeqBase += data.size
                }
            }
        } catch (e: IOException) {
            // Errors after close() are expected from the closed sockets and are not logged.
            if (running) Log.e(TAG, "Proxy read IO error for $key: ${e.message}")
            session.proxyInStream = null
            // A session not yet released is reset toward the client and freed; only a half-closed
            // HTTP session whose read timed out leaves a healthy idle socket that may be pooled.
            if (running && sessions[key] === session) {
                sendReset(session)
                if (e !is SocketTimeoutException) session.shouldPool = false
                releaseSocket(session, key)
            }
        }
    }

    /**
     * Bypasses the proxy and connects straight to the packet's destination IP; the host name is
     * not used.
     */
    suspend fun directConnect(session: TcpSession, key: String) {
        val targetHost = IpAddress.intToString(session.dstIP)
        Log.d(TAG, "Direct connect to $targetHost:${session.dstPort} for $key")

        val socket = withContext(Dispatchers.IO) {
            val sock = Socket()
            try {
                protector(sock)
                sock.connect(InetSocketAddress(targetHost, session.dstPort), 15000)
                sock.soTimeout = 0
                sock
            } catch (e: Exception) {
                runCatching { sock.close() }
                throw e
            }
        }
        session.proxySocket = socket
        if (sessions[key] !== session) {
            runCatching { socket.close() }
            return
        }
        session.proxyInStream = socket.getInputStream()
        val output = socket.getOutputStream()
        synchronized(session) {
            session.proxyOutStream = output

            val pendingList = session.pendingData.toList()
            session.pendingData.clear()
            for (data in pendingList) {
                output.write(data as ByteArray)
            }
            output.flush()
        }

        scope.launch(Dispatchers.IO) { pumpProxyToClient(session, key) }
    }

    /**
     * Stops the cleanup loop and the pump loops, then closes every session socket and pooled
     * socket.
     */
    fun close() {
        running = false
        for (session in sessions.values) {
            try { session.proxySocket?.close() } catch (_: Exception) {}
        }
        sessions.clear()
        socketPool.values.forEach { pool ->
            var socket: Socket? = pool.poll()
            while (socket != null) {
                try { socket.close() } catch (_: Exception) {}
                socket = pool.poll()
            }
        }
        socketPool.clear()
    }

    fun intToBytes(value: Int): ByteArray {
        return byteArrayOf(
            ((value shr 24) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            (value and 0xFF).toByte()
        )
    }
}
