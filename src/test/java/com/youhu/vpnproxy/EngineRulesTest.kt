/*
 * Checks the engine's TCP rules: sequence and acknowledgement numbers, resets for unknown sessions
 * and for upstream or proxy failures, closing the socket after a failed SOCKS5 handshake, and
 * domain matching. Tests that need a running service start one through the harness field, which is
 * closed after each test, and feed it hand-built segments through handlePacket while waiting on
 * the packets it writes back. Two tests instead build a TcpProxyHandler directly. Flags are raw
 * TCP bits: 0x02 SYN, 0x04 RST, 0x10 ACK, 0x11 FIN+ACK, 0x18 PSH+ACK, 0x14 RST+ACK.
 */
package com.youhu.vpnproxy

import app.model.DomainFilterMode
import app.model.ProxyType
import app.model.SocketCloser
import app.model.Socks5Client
import app.model.TcpProxyHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import monitor.ProxyMonitor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** The rules the relay rests on. */
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val h = Harness()

    @After
    fun done() = h.close()

    @Test
    fun sequenceAndAckNumbersFollowBothSides() {
        val target = h.keep(Target())
        val proxy = h.keep(ProxyPeer(socks = true))
        val svc = h.startChecked(cfg(proxy.port))
        val c = Client(h, svc, 41001, "127.0.0.1", target.port)
        val synAck = c.connect()
        // An acknowledgement of 1001 means the client's SYN sequence of 1000 took one sequence
        // number.
        assertEquals(1001L, synAck.ack)
        // s is the engine's first data sequence after its own SYN.
        val s = synAck.seq + 1
        val request = "GET /seq HTTP/1.0\r\n\r\n".toByteArray()
        c.send(request)
        // The request is 21 bytes, so next is 1022, the acknowledgement that covers the whole
        // request.
        val next = 1001L + request.size
        val ack = h.awaitPacket("ACK of data") { it.dstPort == 41001 && it.flags == 0x10 && it.ack == next }
        assertEquals(s, ack.seq)
        // The answer still starts at s because the pure ACK before it carried no bytes.
        val data = h.awaitPacket("answer") { it.dstPort == 41001 && it.payload.isNotEmpty() }
        assertEquals(s, data.seq)
        assertEquals(next, data.ack)
        val fin = h.awaitPacket("FIN") { it.dstPort == 41001 && it.flags == 0x11 }
        // The engine's FIN comes right after the answer's bytes, so its seq is s plus the response
        // length.
        assertEquals(s + RESPONSE.length, fin.seq)
        c.send(ByteArray(0), 0x11)
        // The client's FIN takes one sequence number, so the engine acknowledges 1023.
        h.awaitPacket("ACK of client FIN") { it.dstPort == 41001 && it.flags == 0x10 && it.ack == next + 1 }
        // a client that closes before sending anything: its FIN is acknowledged past its SYN
        val quiet = Client(h, svc, 41003, "127.0.0.1", target.port)
        quiet.connect()
        quiet.send(ByteArray(0), 0x11)
        // With no data, the FIN is acknowledged at 1002: 1000, plus one for the SYN and one for
        // the FIN.
        h.awaitPacket("ACK of a FIN without data") { it.dstPort == 41003 && it.flags == 0x10 && it.ack == 1002L }
        // a retransmitted segment is acknowledged again but not relayed a second time
        val again = Client(h, svc, 41004, "127.0.0.1", target.port)
        again.connect()
        val hold = "HOLD once".toByteArray()
        again.send(hold)
        // Replays the segment just sent, at again.seq minus its length; the engine must
        // acknowledge it again at the same number.
        svc.handlePacket(tcp(41004, "127.0.0.1", target.port, again.seq - hold.size, again.serverSeq, 0x18, hold))
        h.await("two ACKs") { h.packets().count { it.dstPort == 41004 && it.flags == 0x10 && it.ack == again.seq } == 2 }
        h.await("held at target") { target.received.any { it.startsWith("HOLD") } }
        again.send(ByteArray(0), 0x04)
        h.await("held connection closed") { target.heldClosed.get() == 1 }
        // The target holds exactly one copy of the payload, so the duplicate was not written
        // upstream.
        assertEquals(listOf("HOLD once"), target.held)
    }

    @Test
    fun unknownSessionsGetRstOnlyForSynOrData() {
        val proxy = h.keep(ProxyPeer(socks = true))
        val svc = h.startChecked(cfg(proxy.port))
        // A bare ACK for a session the engine does not know; it must draw no reply.
        svc.handlePacket(tcp(41002, "127.0.0.1", 9, 500, 0, 0x10))
        svc.handlePacket(tcp(41002, "127.0.0.1", 9, 500, 7777, 0x18, "stray".toByteArray()))
        // The reset is numbered from the data segment: seq takes that segment's ack, 7777, and ack
        // is 500 plus the 5 payload bytes, 505.
        val rst = h.awaitPacket("RST") { it.dstPort == 41002 }
        assertEquals(0x14, rst.flags)
        assertEquals(7777L, rst.seq)
        assertEquals(505L, rst.ack)
        assertTrue(rst.checksumsValid())
        // The pause gives a late reply to the bare ACK time to show up before the count confirms a
        // single packet.
        Thread.sleep(200)
        assertEquals(1, h.packets().count { it.dstPort == 41002 })
    }

    @Test
    fun upstreamResetWhileRelayingResetsTheClient() {
        // other.test is not listed, so the session goes straight to the target, which resets it
        val target = h.keep(httpPortTarget())
        val proxy = h.keep(ProxyPeer(socks = true))
        val svc = h.startChecked(cfg(proxy.port, dom = DomainFilterMode.WHITELIST, doms = setOf("listed.test")))
        val c = Client(h, svc, 41020, "127.0.0.1", target.port)
        c.connect()
        c.send("RESET / HTTP/1.1\r\nHost: other.test\r\n\r\n".toByteArray())
        // The mask accepts RST alone or with ACK set.
        h.awaitPacket("RST") { it.dstPort == 41020 && it.flags and 0x04 != 0 }
    }

    @Test
    fun failedSocksHandshakeClosesItsSocket() {
        val config = cfg()
        val scope = CoroutineScope(Dispatchers.IO)
        // The handler serves only to build the SocketCloser; the SOCKS5 client then runs against a
        // plain server socket with no service.
        val handler = TcpProxyHandler(config, { }, ProxyMonitor(h.app.packageManager, config), { }, scope)
        ServerSocket(0, 1, LOOPBACK).use { server ->
            val client = Socks5Client(cfg(server.localPort), SocketCloser(handler, 0))
            val error = AtomicReference<Throwable>()
            // The connect runs on its own thread because it blocks waiting for the reply written
            // below.
            thread { runCatching { client.connect("127.0.0.1", 80) }.onFailure { error.set(it) } }
            server.accept().use { s ->
                s.soTimeout = 5000
                // Answers the greeting with the bytes 4, 0, which the client is expected to reject
                // with an IOException.
                s.getOutputStream().write(byteArrayOf(4, 0))
                // the greeting, then the end of the stream as the client closes
                assertEquals("050100", s.getInputStream().readBytes().joinToString("") { "%02x".format(it) })
            }
            h.await("error") { error.get() != null }
            assertTrue(error.get() is IOException)
        }
        // Neither was created through the harness, so both are closed here.
        handler.close()
        scope.cancel()
    }

    @Test
    fun domainMatchTakesSubdomainsButNotLookAlikes() {
        // The entry has spaces and capitals, so matching must trim it and ignore case.
        val config = cfg(dom = DomainFilterMode.WHITELIST, doms = setOf(" Example.test "))
        val scope = CoroutineScope(Dispatchers.IO)
        val handler = TcpProxyHandler(config, { }, ProxyMonitor(h.app.packageManager, config), { }, scope)
        try {
            assertTrue(handler.isHostAllowed("example.test"))
            assertTrue(handler.isHostAllowed("WWW.example.TEST"))
            // A bare suffix match would accept badexample.test; a match needs the exact name or a
            // dot before it.
            assertFalse(handler.isHostAllowed("badexample.test"))
            // The listed name has to end the host, not sit inside it.
            assertFalse(handler.isHostAllowed("example.test.evil"))
        } finally {
            handler.close()
            scope.cancel()
        }
    }

    @Test
    fun refusedConnectResetsTheClient() {
        val target = h.keep(Target())
        // One proxy refuses the HTTP CONNECT with a 407 and one the SOCKS5 request with reply code
        // 5; each gets its own service and client port.
        val peers = listOf(
            ProxyPeer(socks = false, httpStatus = "407 Proxy Authentication Required") to ProxyType.HTTP,
            ProxyPeer(socks = true, failCode = 5) to ProxyType.SOCKS5)
        for ((i, pair) in peers.withIndex()) {
            val (proxy, type) = pair
            h.keep(proxy)
            val svc = h.startChecked(cfg(proxy.port, type))
            val c = Client(h, svc, 41010 + i, "127.0.0.1", target.port)
            // A SYN alone opens the session, so the engine asks the proxy before any data arrives.
            svc.handlePacket(tcp(c.port, "127.0.0.1", target.port, 1, 0, 0x02))
            h.await("CONNECT asked") { proxy.requests.contains("127.0.0.1:${target.port}") }
            h.awaitPacket("RST") { it.dstPort == c.port && it.flags and 0x04 != 0 }
        }
        // Neither refused session reached the target.
        assertTrue(target.received.isEmpty())
    }
}
