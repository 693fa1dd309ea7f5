package com.youhu.vpnproxy

import app.model.DomainFilterMode
import app.model.ProxyType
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
        assertEquals(1001L, synAck.ack)
        val s = synAck.seq + 1
        val request = "GET /seq HTTP/1.0\r\n\r\n".toByteArray()
        c.send(request)
        val next = 1001L + request.size
        val ack = h.awaitPacket("ACK of data") { it.dstPort == 41001 && it.flags == 0x10 && it.ack == next }
        assertEquals(s, ack.seq)
        val data = h.awaitPacket("answer") { it.dstPort == 41001 && it.payload.isNotEmpty() }
        assertEquals(s, data.seq)
        assertEquals(next, data.ack)
        val fin = h.awaitPacket("FIN") { it.dstPort == 41001 && it.flags == 0x11 }
        assertEquals(s + RESPONSE.length, fin.seq)
        c.send(ByteArray(0), 0x11)
        h.awaitPacket("ACK of client FIN") { it.dstPort == 41001 && it.flags == 0x10 && it.ack == next + 1 }
        // a client that closes before sending anything: its FIN is acknowledged past its SYN
        val quiet = Client(h, svc, 41003, "127.0.0.1", target.port)
        quiet.connect()
        quiet.send(ByteArray(0), 0x11)
        h.awaitPacket("ACK of a FIN without data") { it.dstPort == 41003 && it.flags == 0x10 && it.ack == 1002L }
    }

    @Test
    fun unknownSessionsGetRstOnlyForSynOrData() {
        val proxy = h.keep(ProxyPeer(socks = true))
        val svc = h.startChecked(cfg(proxy.port))
        svc.handlePacket(tcp(41002, "127.0.0.1", 9, 500, 0, 0x10))
        svc.handlePacket(tcp(41002, "127.0.0.1", 9, 500, 7777, 0x18, "stray".toByteArray()))
        val rst = h.awaitPacket("RST") { it.dstPort == 41002 }
        assertEquals(0x14, rst.flags)
        assertEquals(7777L, rst.seq)
        assertTrue(rst.checksumsValid())
        Thread.sleep(200)
        assertEquals(1, h.packets().count { it.dstPort == 41002 })
    }

    @Test
    fun domainMatchTakesSubdomainsButNotLookAlikes() {
        val config = cfg(dom = DomainFilterMode.WHITELIST, doms = setOf(" Example.test "))
        val scope = CoroutineScope(Dispatchers.IO)
        val handler = TcpProxyHandler(config, { }, ProxyMonitor(h.app.packageManager, config), { }, scope)
        try {
            assertTrue(handler.isHostAllowed("example.test"))
            assertTrue(handler.isHostAllowed("WWW.example.TEST"))
            assertFalse(handler.isHostAllowed("badexample.test"))
            assertFalse(handler.isHostAllowed("example.test.evil"))
        } finally {
            handler.close()
            scope.cancel()
        }
    }

    @Test
    fun refusedConnectResetsTheClient() {
        val target = h.keep(Target())
        val peers = listOf(
            ProxyPeer(socks = false, httpStatus = "407 Proxy Authentication Required") to ProxyType.HTTP,
            ProxyPeer(socks = true, failCode = 5) to ProxyType.SOCKS5)
        for ((i, pair) in peers.withIndex()) {
            val (proxy, type) = pair
            h.keep(proxy)
            val svc = h.startChecked(cfg(proxy.port, type))
            val c = Client(h, svc, 41010 + i, "127.0.0.1", target.port)
            svc.handlePacket(tcp(c.port, "127.0.0.1", target.port, 1, 0, 0x02))
            h.await("CONNECT asked") { proxy.requests.contains("127.0.0.1:${target.port}") }
            h.awaitPacket("RST") { it.dstPort == c.port && it.flags and 0x04 != 0 }
        }
        assertTrue(target.received.isEmpty())
    }
}
