/*
 * Test fixtures that drive VpnProxyService through Robolectric. Harness starts the service,
 * collects its status and traffic broadcasts and parses the IPv4 packets it writes to the TUN
 * file. Client plays the device side of one TCP connection by feeding hand-built packets to
 * handlePacket. Target, ProxyPeer, DnsPeer and ApiPeer are loopback servers on daemon threads that
 * act as the destination, the upstream SOCKS5 or HTTP proxy, a DNS server and the extraction API.
 * keep registers any Closeable, so Harness.close shuts those down after destroying the services.
 */
package com.youhu.vpnproxy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.model.DomainFilterMode
import app.model.PackageFilterMode
import app.model.ProxyConfig
import app.model.ProxyMode
import app.model.ProxyType
import com.sun.net.httpserver.HttpServer
import device.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Every peer binds here, and ProxyPeer always dials upstream on this address, whatever host it was
 * asked for.
 */
val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
const val RESPONSE = "HTTP/1.0 200 OK\r\n\r\nhello from target"

fun cfg(port: Int = 0, type: ProxyType = ProxyType.SOCKS5, user: String? = null, pass: String? = null,
        mode: ProxyMode = ProxyMode.TUNNEL, api: String = "", interval: Int = 30,
        pkgMode: PackageFilterMode = PackageFilterMode.GLOBAL, pkgs: Set<String> = emptySet(),
        dom: DomainFilterMode = DomainFilterMode.NONE, doms: Set<String> = emptySet()) =
    ProxyConfig("t", mode, type, "127.0.0.1", port, user, pass, "", pkgMode, pkgs, 1500, api, interval, dom, doms)

/** Starts the service as Android does, collects its broadcasts and reads the TUN stand-in. */
class Harness : Closeable {
    val app: Context = RuntimeEnvironment.getApplication()
    // Copy-on-write lists let test threads read while the receiver adds on the main looper.
    val statuses = CopyOnWriteArrayList<Intent>()
    val traffic = CopyOnWriteArrayList<Intent>()
    private val open = CopyOnWriteArrayList<Closeable>()
    private val services = CopyOnWriteArrayList<VpnProxyService>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            (if (i.action == VpnProxyService.ACTION_STATUS) statuses else traffic).add(i)
        }
    }

    init {
        ShadowVpnServiceBuilder.reset()
        val filter = IntentFilter(VpnProxyService.ACTION_STATUS).apply { addAction(VpnProxyService.ACTION_TRAFFIC) }
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    // Returns its argument, so a peer can be created and registered in one expression, e.g. val t
    // = h.keep(Target()).
    fun <T : Closeable> keep(c: T): T = c.also { open.add(it) }

    fun start(config: ProxyConfig): VpnProxyService {
        val intent = Intent(app, VpnProxyService::class.java).putExtra(VpnProxyManager.EXTRA_CONFIG, config)
        val svc = Robolectric.buildService(VpnProxyService::class.java, intent).create().get()
        services.add(svc)
        // Clearing before onStartCommand means intents collected from an earlier start cannot
        // satisfy this start's waits.
        statuses.clear()
        traffic.clear()
        svc.onStartCommand(intent, 0, 1)
        return svc
    }

    /** Starts a tunnel-mode service and waits until it reports the proxy checked. */
    fun startChecked(config: ProxyConfig): VpnProxyService =
        start(config).also { awaitStatus("${config.type.name} 代理已连接: 127.0.0.1:${config.port}") }

    // Polls cond every 20 ms until ms elapse. Idling the main looper each round delivers posted
    // broadcasts, without which statuses would never fill. On timeout the failure lists every
    // status seen.
    fun await(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; statuses: ${statusTexts()}")
    }

    fun statusTexts() = statuses.map { it.getStringExtra("message") + "/" + it.getBooleanExtra("connected", false) }

    fun awaitStatus(message: String, connected: Boolean = true): Intent {
        // The default given to getBooleanExtra is the opposite of connected, so an intent lacking
        // the extra never matches.
        val match = { i: Intent -> i.getStringExtra("message") == message && i.getBooleanExtra("connected", !connected) == connected }
        await("status $message") { statuses.any(match) }
        return statuses.first(match)
    }

    /** What the service wrote to the TUN so far, one IP packet each. */
    fun packets(): List<Pkt> {
        // Re-reads the whole TUN file on each call, so the result holds every packet written so
        // far, not just the new ones.
        val b = ShadowVpnServiceBuilder.tunFile?.readBytes() ?: return emptyList()
        val out = ArrayList<Pkt>()
        var off = 0
        while (off + 4 <= b.size) {
            // Total length from IPv4 header bytes 2 and 3, big-endian; e.g. 0x00 0x3c gives 60.
            val len = ((b[off + 2].toInt() and 0xff) shl 8) or (b[off + 3].toInt() and 0xff)
            // A length below the 20-byte minimum header, or one running past the end of the file
            // (a packet still being written), stops parsing there.
            if (len < 20 || off + len > b.size) break
            out.add(Pkt(b.copyOfRange(off, off + len)))
            off += len
        }
        return out
    }

    fun awaitPacket(what: String, pred: (Pkt) -> Boolean): Pkt {
        // Returns the earliest matching packet, which may come before the one that ended the wait.
        await(what) { packets().any(pred) }
        return packets().first(pred)
    }

    override fun close() {
        // Stops receiving, destroys each started service, then closes the kept resources. Close
        // failures are ignored so one failure cannot skip the rest.
        app.unregisterReceiver(receiver)
        services.forEach { it.onDestroy() }
        open.forEach { runCatching { it.close() } }
    }
}

/**
 * Big-endian low 16 bits; e.g. 300 gives 0x01 0x2c.
 */
fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

fun ipPacket(proto: Int, srcPort: Int, dst: String, dstPort: Int, l4: ByteArray): ByteArray {
    val bb = ByteBuffer.allocate(20 + l4.size)
    bb.put(0x45).put(0).putShort((20 + l4.size).toShort()).putInt(0).put(64).put(proto.toByte()).putShort(0)
    bb.put(byteArrayOf(10, 8, 0, 2)).put(InetAddress.getByName(dst).address)
    l4[0] = (srcPort shr 8).toByte(); l4[1] = srcPort.toByte(); l4[2] = (dstPort shr 8).toByte(); l4[3] = dstPort.toByte()
    return bb.put(l4).array()
}

/**
 * TCP segment with a 20-byte header (offset 0x50), window 0xffff and a zero checksum. flags are
 * TCP bits, e.g. 0x02 SYN, 0x10 ACK, 0x18 PSH+ACK, and seq and ack are cut to 32 bits.
 */
fun tcp(srcPort: Int, dst: String, dstPort: Int, seq: Long, ack: Long, flags: Int, data: ByteArray = ByteArray(0)) =
    ipPacket(6, srcPort, dst, dstPort, ByteBuffer.allocate(20 + data.size).putInt(0).putInt(seq.toInt())
        .putInt(ack.toInt()).put(0x50).put(flags.toByte()).putShort(-1).putInt(0).put(data).array())

/**
 * The leading four zero bytes are the ports ipPacket fills in; the length field covers the 8-byte
 * header plus data, and the checksum is zero.
 */
fun udp(srcPort: Int, dst: String, dstPort: Int, data: ByteArray) =
    ipPacket(17, srcPort, dst, dstPort, ByteBuffer.allocate(8 + data.size).putInt(0).putShort((8 + data.size).toShort()).putShort(0).put(data).array())

/** A TLS ClientHello naming host in its server_name extension. */
fun clientHello(host: String): ByteArray {
    val n = host.toByteArray()
    // Each u16 prefix counts the bytes after it; for a 9-byte host the name list is 1 + 2 + 9 = 12
    // bytes and the extension data is 14.
    val ext = byteArrayOf(0, 0) + u16(n.size + 5) + u16(n.size + 3) + byteArrayOf(0) + u16(n.size) + n
    // Version bytes, a zero 32-byte random, an empty session id, one cipher suite, one null
    // compression method, then the extensions.
    val body = byteArrayOf(3, 3) + ByteArray(32) + byteArrayOf(0) + u16(2) + byteArrayOf(0, 0x2f, 1, 0) + u16(ext.size) + ext
    val hs = byteArrayOf(1, 0) + u16(body.size) + body
    // A handshake of type 1 with a 3-byte length (a 0 byte plus u16), wrapped in a handshake
    // record of type 0x16.
    return byteArrayOf(0x16, 3, 1) + u16(hs.size) + hs
}

/** An IPv4 packet the service wrote. */
class Pkt(val b: ByteArray) {
    private val bb = ByteBuffer.wrap(b)
    /**
     * Header length is the low nibble in 32-bit words; 0x45 gives 20.
     */
    val ihl = (b[0].toInt() and 15) * 4
    val proto = b[9].toInt() and 0xff
    val src: String get() = InetAddress.getByAddress(b.copyOfRange(12, 16)).hostAddress!!
    val srcPort = bb.getShort(ihl).toInt() and 0xffff
    val dstPort = bb.getShort(ihl + 2).toInt() and 0xffff
    val seq get() = bb.getInt(ihl + 4).toLong() and 0xffffffffL
    val ack get() = bb.getInt(ihl + 8).toLong() and 0xffffffffL
    val flags get() = b[ihl + 13].toInt() and 0xff
    /**
     * For TCP the data starts after the data-offset nibble times 4 (0x50 shr 2 = 20); any other
     * protocol is taken to have an 8-byte UDP header.
     */
    val payload: ByteArray get() = b.copyOfRange(if (proto == 6) ihl + ((b[ihl + 12].toInt() and 0xf0) shr 2) else ihl + 8, b.size)

    /**
     * A correct one's-complement checksum makes the sum over its range 0xffff. The IPv4 header is
     * checked first; non-TCP packets pass once it holds.
     */
    fun checksumsValid(): Boolean {
        if (sum(0, ihl, 0) != 0xffff) return false
        if (proto != 6) return true
        // The pseudo-header holds the source and destination addresses, protocol 6 and the TCP
        // length, and is fed in as the starting sum.
        val pseudo = sum(12, 8, 0) + 6 + (b.size - ihl)
        return sum(ihl, b.size - ihl, pseudo) == 0xffff
    }

    private fun sum(off: Int, len: Int, start: Int): Int {
        var s = start
        for (i in off until off + len step 2) {
            // Words are big-endian, and an odd final byte is padded with zero.
            s += ((b[i].toInt() and 0xff) shl 8) or (if (i + 1 < off + len) b[i + 1].toInt() and 0xff else 0)
        }
        // Folds carries back into the low 16 bits, as one's-complement addition requires.
        while (s shr 16 != 0) s = (s and 0xffff) + (s shr 16)
        return s
    }
}

/** The device side of one TCP connection through the TUN. */
class Client(val h: Harness, val svc: VpnProxyService, val port: Int, val dst: String, val dstPort: Int) {
    /**
     * Advances by one for the SYN and by the length of each payload sent.
     */
    var seq = 1000L
    var serverSeq = 0L
    fun mine() = h.packets().filter { it.dstPort == port }

    fun connect(): Pkt {
        svc.handlePacket(tcp(port, dst, dstPort, seq, 0, 0x02))
        val synAck = h.awaitPacket("SYN-ACK") { it.dstPort == port && it.flags == 0x12 }
        seq += 1
        // The SYN-ACK uses up one server sequence number, so the next server byte expected is its
        // seq + 1.
        serverSeq = synAck.seq + 1
        svc.handlePacket(tcp(port, dst, dstPort, seq, serverSeq, 0x10))
        return synAck
    }

    fun send(data: ByteArray, flags: Int = 0x18) {
        svc.handlePacket(tcp(port, dst, dstPort, seq, serverSeq, flags, data))
        seq += data.size
    }

    /** Connects, sends request and waits for the answer and the server's FIN; returns the answer. */
    fun exchange(request: ByteArray, target: Target): Pkt {
        connect()
        send(request)
        // Decodes the request as ISO-8859-1, the same way Target records first chunks, so the full
        // request must have arrived in one read.
        h.await("request at target") { target.received.any { it == String(request, Charsets.ISO_8859_1) } }
        val data = h.awaitPacket("answer") { it.dstPort == port && it.payload.isNotEmpty() }
        assertEquals(RESPONSE, String(data.payload))
        // FIN is bit 0 of the flags.
        h.awaitPacket("FIN") { it.dstPort == port && it.flags and 1 != 0 }
        // Every reply must carry valid checksums and appear to come from the original destination
        // address and port.
        assertTrue(mine().all { it.checksumsValid() && it.src == dst && it.srcPort == dstPort })
        return data
    }
}

fun httpGet(host: String) = "GET / HTTP/1.1\r\nHost: $host\r\n\r\n".toByteArray()

/** A target on a port whose Host header the handler reads; 8000 may be taken, so 8080 and 80 follow. */
fun httpPortTarget(): Target = listOf(8000, 8080, 80).firstNotNullOfOrNull { runCatching { Target(it) }.getOrNull() }
    ?: throw AssertionError("no HTTP port free")

/** The destination: records the first chunk of each connection and answers RESPONSE, holds a HOLD request open, or resets on RESET. */
class Target(port: Int = 0) : Closeable {
    // reuseAddress lets a fixed port be bound again soon after an earlier test closed it; port 0
    // picks a free one.
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(LOOPBACK, port)) }
    val port = server.localPort
    val received = CopyOnWriteArrayList<String>()
    /** All that each HOLD connection carried, once it closed. */
    val held = CopyOnWriteArrayList<String>()
    val heldClosed = AtomicInteger()

    init {
        thread(isDaemon = true) {
            while (true) {
                // accept fails once close() shuts the server, which ends the loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    s.use {
                        val buf = ByteArray(4096)
                        // There is only one read, so the recorded chunk is whatever arrived in it,
                        // up to 4096 bytes. End of stream records an empty string and gets no
                        // reply.
                        val n = s.getInputStream().read(buf)
                        val text = if (n > 0) String(buf, 0, n, Charsets.ISO_8859_1) else ""
                        received.add(text)
                        if (text.startsWith("HOLD")) {
                            val all = StringBuilder(text)
                            // Reads until the service closes its side. The whole stream is
                            // recorded only at that point, together with the count.
                            runCatching { all.append(String(s.getInputStream().readBytes(), Charsets.ISO_8859_1)) }
                            held.add(all.toString())
                            heldClosed.incrementAndGet()
                        } else if (text.startsWith("RESET")) {
                            // A zero linger timeout makes the close from use send a reset instead
                            // of a FIN.
                            s.setSoLinger(true, 0)
                        } else if (n > 0) {
                            s.getOutputStream().write(RESPONSE.toByteArray())
                        }
                    }
                }
            }
        }
    }

    override fun close() = server.close()
}

/**
 * A SOCKS5 (socks = true) or HTTP CONNECT proxy. Names that are not IP literals are sent to
 * mapTo; failCode (SOCKS5 reply code) or a non-200 httpStatus refuses the CONNECT.
 */
class ProxyPeer(val socks: Boolean, val user: String? = null, val pass: String? = null, val failCode: Int = 0,
                val httpStatus: String = "200 Connection established", val mapTo: Int = 0) : Closeable {
    private val server = ServerSocket(0, 50, LOOPBACK)
    val port = server.localPort
    val requests = CopyOnWriteArrayList<String>()
    val greetings = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { s.use { serve(it) } } }
            }
        }
    }

    private fun serve(s: Socket) {
        val i = DataInputStream(s.getInputStream())
        val o = s.getOutputStream()
        val host: String
        val port: Int
        if (socks) {
            val head = ByteArray(2).also { i.readFully(it) }
            val methods = ByteArray(head[1].toInt()).also { i.readFully(it) }
            greetings.add((head + methods).joinToString("") { "%02x".format(it) })
            if (user != null) {
                // Selects method 2, then reads the sub-negotiation: a version byte, then the
                // length-prefixed user and password.
                o.write(byteArrayOf(5, 2))
                i.readUnsignedByte()
                val u = String(ByteArray(i.readUnsignedByte()).also { i.readFully(it) })
                val p = String(ByteArray(i.readUnsignedByte()).also { i.readFully(it) })
                o.write(byteArrayOf(1, if (u == user && p == pass) 0 else 1))
                // Wrong credentials get status 1, and the connection then closes.
                if (u != user || p != pass) return
            } else {
                o.write(byteArrayOf(5, 0))
            }
            val req = ByteArray(4).also { i.readFully(it) }
            // Address type 1 is four IPv4 bytes; any other type is read as a length-prefixed name.
            host = if (req[3].toInt() == 1) InetAddress.getByAddress(ByteArray(4).also { i.readFully(it) }).hostAddress!!
            else String(ByteArray(i.readUnsignedByte()).also { i.readFully(it) })
            port = i.readUnsignedShort()
        } else {
            val lines = generateSequence { @Suppress("DEPRECATION") i.readLine() }.takeWhile { it.isNotEmpty() }.toList()
            greetings.add(lines.joinToString("\n"))
            val hp = lines[0].split(" ")[1]
            // Splits at the last colon, so "example.com:443" gives host example.com and port 443.
            host = hp.substringBeforeLast(':')
            port = hp.substringAfterLast(':').toInt()
        }
        requests.add("$host:$port")
        // A refusing peer still lets the service's check through to its own address
        if ((failCode != 0 || !httpStatus.startsWith("200")) && port != this.port) {
            o.write(if (socks) byteArrayOf(5, failCode.toByte(), 0, 1, 0, 0, 0, 0, 0, 0) else "HTTP/1.1 $httpStatus\r\n\r\n".toByteArray())
            return
        }
        // Only hosts made of digits and dots are dialed on their own port; names go to mapTo.
        val literal = host.matches(Regex("[0-9.]+"))
        Socket(LOOPBACK, if (literal) port else mapTo).use { up ->
            o.write(if (socks) byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0) else "HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            // Client-to-upstream traffic runs on its own thread and closes upstream when the
            // client side ends. Upstream-to-client traffic runs here until upstream closes.
            thread(isDaemon = true) { pipe(i, up.getOutputStream()); runCatching { up.close() } }
            pipe(up.getInputStream(), o)
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        // Copy errors are swallowed, so a reset on either side just ends the pipe.
        runCatching { from.copyTo(to, 4096).also { to.flush() } }
    }

    override fun close() = server.close()
}

/** A DNS server stand-in: answers "ANS" + the query. */
class DnsPeer : Closeable {
    private val socket = DatagramSocket(0, LOOPBACK)
    val port = socket.localPort

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                // Receive fails once close() shuts the socket, which ends the thread.
                runCatching { socket.receive(p) }.onFailure { return@thread }
                // copyOf(p.length) takes only this datagram's bytes from the reused 512-byte
                // buffer.
                val answer = "ANS".toByteArray() + p.data.copyOf(p.length)
                socket.send(DatagramPacket(answer, answer.size, p.socketAddress))
            }
        }
    }

    override fun close() = socket.close()
}

/** The extraction API: answers each request with the next (status, body); the last one repeats. */
class ApiPeer(answers: List<Pair<Int, String>>) : Closeable {
    private val queue = ArrayList(answers)
    private val server = HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0).apply {
        createContext("/get") { ex ->
            val (code, body) = synchronized(queue) { if (queue.size > 1) queue.removeAt(0) else queue[0] }
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body; 0 would mean a chunked body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/get"

    override fun close() = server.stop(0)
}
