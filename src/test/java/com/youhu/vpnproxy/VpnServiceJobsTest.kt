/*
 * Drives the VPN service through onStartCommand, the way Android starts it. Starting builds the
 * TUN interface, goes to the foreground and verifies the proxy by connecting through it. Sessions
 * are then relayed over SOCKS5 or HTTP CONNECT and routed by the domain filter, and DNS queries
 * are answered over UDP. Package filters reach the builder, API mode extracts proxies repeatedly,
 * traffic is broadcast on a timer, and a stop request tears everything down. Progress is read from
 * the status and traffic broadcasts the harness collects and from the fields
 * ShadowVpnServiceBuilder records.
 */
package com.youhu.vpnproxy

import android.content.Intent
import app.model.DomainFilterMode
import app.model.PackageFilterMode
import app.model.ProxyMode
import app.model.ProxyType
import device.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The engine's jobs, each through the service as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceJobsTest {
    private val h = Harness()

    @After
    fun done() = h.close()

    @Test
    fun startTakesTunGoesForegroundAndChecksProxy() {
        val proxy = h.keep(ProxyPeer(socks = true))
        val svc = h.start(cfg(proxy.port))
        // The verifying message comes first, then a connected message naming the proxy that was
        // checked.
        h.awaitStatus("正在验证代理...")
        h.awaitStatus("SOCKS5 代理已连接: 127.0.0.1:${proxy.port}")
        assertNotNull(ShadowVpnServiceBuilder.tun)
        // One /32 address and a default IPv4 route, with an MTU of 1500.
        assertEquals(listOf("10.8.0.2/32"), ShadowVpnServiceBuilder.addresses)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnServiceBuilder.routes)
        assertEquals(1500, ShadowVpnServiceBuilder.mtu)
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertTrue(svc.running.get())
        // the check went through the proxy to the proxy itself
        assertTrue(proxy.requests.contains("127.0.0.1:${proxy.port}"))

        // Binding and then closing a socket yields a port with nothing listening, so the proxy
        // check is refused.
        val refused = ServerSocket(0).run { close(); localPort }
        val failed = h.start(cfg(refused))
        // A failure report has connected false and a message starting with the verification-failed
        // text; the default of true keeps a missing extra from matching.
        h.await("failure report") {
            h.statuses.any { !it.getBooleanExtra("connected", true) && it.getStringExtra("message")!!.startsWith("代理验证失败") }
        }
        // After the failed check the service stops running.
        h.await("VPN torn down") { !failed.running.get() }
    }

    @Test
    fun relaysThroughSocks5WithAndWithoutPassword() {
        val target = h.keep(Target())
        // Each pair gives the user and the greeting the proxy should see first; the greeting
        // differs once a user is set.
        for ((user, greeting) in listOf(null to "050100", "u1" to "05020002")) {
            val proxy = h.keep(ProxyPeer(socks = true, user = user, pass = "p1"))
            // Each case starts its own service with matching credentials.
            val svc = h.startChecked(cfg(proxy.port, user = user, pass = "p1"))
            Client(h, svc, 40001, "127.0.0.1", target.port).exchange("GET /socks HTTP/1.0\r\n\r\n".toByteArray(), target)
            assertEquals(greeting, proxy.greetings[0])
            assertTrue(proxy.requests.contains("127.0.0.1:${target.port}"))
        }
    }

    @Test
    fun relaysThroughHttpConnectWithBasicAuth() {
        val target = h.keep(Target())
        val proxy = h.keep(ProxyPeer(socks = false))
        val svc = h.startChecked(cfg(proxy.port, ProxyType.HTTP, "u", "p"))
        Client(h, svc, 40002, "127.0.0.1", target.port).exchange("GET /http HTTP/1.0\r\n\r\n".toByteArray(), target)
        val connect = proxy.greetings.last()
        // The message argument prints the whole CONNECT if the check fails.
        assertTrue(connect, connect.startsWith("CONNECT 127.0.0.1:${target.port} HTTP/1.1"))
        // The CONNECT must carry the configured credentials in a Basic Proxy-Authorization header.
        assertTrue(connect, connect.contains("Proxy-Authorization: Basic dTpw"))
    }

    @Test
    fun domainFilterChoosesProxyOrDirectByHostAndSni() {
        // Host is read on HTTP ports (80, 8000, 8080) and SNI on 443; the direct path goes to the target
        val target = h.keep(httpPortTarget())
        val port = target.port
        val proxy = h.keep(ProxyPeer(socks = true, mapTo = port))
        var svc = h.startChecked(cfg(proxy.port, dom = DomainFilterMode.WHITELIST, doms = setOf("listed.test")))
        Client(h, svc, 40003, "127.0.0.1", port).exchange(httpGet("api.listed.test"), target)
        // Port 443 is not an HTTP port, so the ClientHello's SNI decides this session.
        Client(h, svc, 40004, "127.0.0.1", 443).exchange(clientHello("www.listed.test"), target)
        Client(h, svc, 40005, "127.0.0.1", port).exchange(httpGet("other.test"), target)
        // Listed names and their subdomains reached the proxy as hostname:port, using the name
        // read from Host or SNI rather than the IP.
        assertTrue(proxy.requests.containsAll(listOf("api.listed.test:$port", "www.listed.test:443")))
        // The unlisted host went direct.
        assertFalse(proxy.requests.any { it.startsWith("other.test") })

        // Blacklist reverses the choice: listed hosts go direct and the rest go through the proxy.
        svc = h.startChecked(cfg(proxy.port, dom = DomainFilterMode.BLACKLIST, doms = setOf("listed.test")))
        Client(h, svc, 40006, "127.0.0.1", port).exchange(httpGet("listed.test"), target)
        Client(h, svc, 40007, "127.0.0.1", port).exchange(httpGet("a.other.test"), target)
        // listed.test itself went direct, while a.other.test went through the proxy.
        assertFalse(proxy.requests.contains("listed.test:$port"))
        assertTrue(proxy.requests.contains("a.other.test:$port"))
    }

    @Test
    fun dnsGoesToTheYouhuDnsServerAndComesBackAsUdp() {
        val dns = h.keep(DnsPeer())
        val proxy = h.keep(ProxyPeer(socks = true))
        // Points DNS at the local peer through the youhu.dns property; finally clears it so no
        // later test picks it up.
        System.setProperty("youhu.dns", "127.0.0.1:${dns.port}")
        try {
            val svc = h.startChecked(cfg(proxy.port))
            svc.handlePacket(udp(5353, "10.8.0.1", 53, "query".toByteArray()))
            val reply = h.awaitPacket("DNS reply") { it.proto == 17 && it.dstPort == 5353 }
            // The reply carries ANS followed by the query, which shows it came back from the peer.
            assertEquals("ANSquery", String(reply.payload))
            assertEquals("10.8.0.1", reply.src)
            assertEquals(53, reply.srcPort)
            assertTrue(reply.checksumsValid())
        } finally {
            System.clearProperty("youhu.dns")
        }
    }

    @Test
    fun packageFiltersReachTheBuilder() {
        // Proxy port 1 is enough, since only the app lists recorded by the builder are checked.
        h.start(cfg(1, pkgMode = PackageFilterMode.WHITELIST, pkgs = setOf("com.a.app", "com.b.app")))
        h.await("TUN") { ShadowVpnServiceBuilder.tun != null }
        assertEquals(setOf("com.a.app", "com.b.app"), ShadowVpnServiceBuilder.allowedApps.toSet())
        assertTrue(ShadowVpnServiceBuilder.disallowedApps.isEmpty())
        // Clears what the builder recorded, so the second start is checked on its own.
        ShadowVpnServiceBuilder.reset()
        h.start(cfg(1, pkgMode = PackageFilterMode.BLACKLIST, pkgs = setOf("com.c.app")))
        h.await("TUN") { ShadowVpnServiceBuilder.tun != null }
        assertEquals(listOf("com.c.app"), ShadowVpnServiceBuilder.disallowedApps)
        assertTrue(ShadowVpnServiceBuilder.allowedApps.isEmpty())
    }

    @Test
    fun apiModeExtractsAndExtractsAgain() {
        val first = h.keep(ProxyPeer(socks = true))
        val second = h.keep(ProxyPeer(socks = true))
        // The API peer answers in turn: the first proxy, then a 500 with no body, then the second
        // proxy followed by another line.
        val api = h.keep(ApiPeer(listOf(200 to "127.0.0.1:${first.port}\n", 500 to "", 200 to "127.0.0.1:${second.port}\n127.0.0.1:9\n")))
        // A 1-second interval brings the next extraction quickly.
        h.start(cfg(mode = ProxyMode.API, api = api.url, interval = 1))
        val connected = h.awaitStatus("API 代理已连接: 127.0.0.1:${first.port}")
        // The connected status carries the interval the screen counts down from.
        assertEquals(1, connected.getIntExtra("extractInterval", -1))
        // Extracting, retrying after the failed extract, verifying the second proxy, then
        // connected to it.
        val order = listOf("正在提取新IP...", "提取失败，重新提取...", "正在验证新代理: 127.0.0.1:${second.port}",
            "API 代理已连接: 127.0.0.1:${second.port}").map { h.awaitStatus(it) }
        // Sorting by position in the status list must leave the order unchanged, which shows the
        // messages arrived in this sequence.
        assertEquals(order.sortedBy { h.statuses.indexOf(it) }, order)
        assertTrue(second.requests.isNotEmpty())
    }

    @Test
    fun trafficIsBroadcastEverySecondWithTheExtractTimer() {
        val proxy = h.keep(ProxyPeer(socks = true))
        val api = h.keep(ApiPeer(listOf(200 to "127.0.0.1:${proxy.port}")))
        val svc = h.start(cfg(mode = ProxyMode.API, api = api.url, interval = 30))
        h.awaitStatus("API 代理已连接: 127.0.0.1:${proxy.port}")
        // A SYN toward port 9 starts a session whose traffic lifts both counters above zero.
        svc.handlePacket(tcp(40008, "127.0.0.1", 9, 1, 0, 0x02))
        h.await("traffic with bytes") { h.traffic.any { it.getLongExtra("upBytes", 0) > 0 && it.getLongExtra("downBytes", 0) > 0 } }
        val t = h.traffic.last()
        assertEquals(30, t.getIntExtra("extractInterval", -1))
        assertTrue(t.getLongExtra("lastExtractTimeMs", -1) > 0)
        val n = h.traffic.size
        // A one-second tick gives two more broadcasts over 2.3 seconds; the upper bound of three
        // more rules out a faster timer and leaves room for timing slack.
        Thread.sleep(2300)
        h.await("more ticks") { h.traffic.size >= n + 2 }
        assertTrue(h.traffic.size <= n + 3)
    }

    @Test
    fun stopClosesSessionsTunAndForeground() {
        val target = h.keep(httpPortTarget())
        val port = target.port
        val proxy = h.keep(ProxyPeer(socks = true))
        val svc = h.startChecked(cfg(proxy.port))
        val tun = ShadowVpnServiceBuilder.tun!!
        // This session stays open at the target until the service stops.
        Client(h, svc, 40009, "127.0.0.1", port).apply { connect(); send("HOLD 1".toByteArray()) }
        // an HTTP-port session closed and then reset by the client: its socket, still read for that
        // session, is closed and not pooled, where the next session's answer would be lost to it
        val reset = Client(h, svc, 40010, "127.0.0.1", port).apply { connect(); send("HOLD 2".toByteArray()) }
        h.await("both at target") { target.received.size == 2 }
        reset.send(ByteArray(0), 0x11)
        reset.send(ByteArray(0), 0x04)
        // heldClosed counts upstream sockets the target saw closed; 1 means only the reset
        // session's socket, while the first session's stays open.
        h.await("reset session's socket closed") { target.heldClosed.get() == 1 }
        assertTrue(svc.primaryHandler!!.socketPool.isEmpty())

        // Delivers the STOP action to onStartCommand as Android would.
        svc.onStartCommand(Intent(h.app, VpnProxyService::class.java).setAction("com.youhu.vpnproxy.STOP"), 0, 2)
        h.awaitStatus("VPN 已停止", connected = false)
        // Stopping closes the remaining upstream socket, which brings the count to 2.
        h.await("upstream sockets closed (${target.heldClosed})") { target.heldClosed.get() == 2 }
        assertFalse(svc.running.get())
        // The TUN descriptor is closed and the foreground state left.
        assertFalse(tun.fileDescriptor.valid())
        assertTrue(shadowOf(svc).isForegroundStopped)
    }
}
