/*
 * Forwards a captured IPv4/UDP DNS query to an upstream resolver and hands the answer back to the
 * service. The body strips the IP and UDP headers from the packet and sends the rest from a fresh
 * UDP socket. It waits for one response datagram and passes it, with the original packet, to the
 * service's UDP reply builder. Errors after the socket exists end the run without a reply, and the
 * socket is closed on every path.
 */
package app.model;

import com.youhu.vpnproxy.VpnProxyService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

// Forwards the packet's DNS query over a protected UDP socket and builds the reply packet
public final class DnsQueryCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final byte[] packet;
    public final VpnProxyService service;

    public DnsQueryCoroutine(VpnProxyService vpnProxyService, byte[] packet, Continuation continuation) {
        super(2, continuation);
        this.service = vpnProxyService;
        this.packet = packet;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each run gets a new instance that shares the same service and packet; the scope value is
        // not kept.
        return new DnsQueryCoroutine(this.service, this.packet, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs the body on a fresh instance and returns Unit whatever the body returned.
        DnsQueryCoroutine dnsQueryCoroutine = (DnsQueryCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        dnsQueryCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        ResultKt.throwOnFailure(result);
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            throw sneakyThrow(e);
        }
        try {
            try {
                this.service.protect(socket);
            } catch (Exception ignored) {
            }
            try {
                socket.setSoTimeout(5000);
                // The low four bits of the first byte give the IPv4 header length in 32-bit words:
                // 0x45 gives 5 × 4 = 20, so the DNS payload starts at 20 + 8 = 28, after the fixed
                // 8-byte UDP header.
                int ipHdrLen = (this.packet[0] & 15) * 4;
                int dnsOffset = ipHdrLen + 8;
                // A packet shorter than its headers returns before anything is sent, and the
                // finally block still closes the socket; a packet exactly as long as its headers
                // sends an empty payload.
                if (dnsOffset > this.packet.length) {
                    return unit;
                }
                byte[] dnsPayload = ArraysKt.copyOfRange(this.packet, dnsOffset, this.packet.length);
                // The youhu.dns setting (host:port) replaces the upstream server
                String dns = System.getProperty("youhu.dns", "223.5.5.5:53");
                // Splitting at the last colon lets the host part contain colons; the port is the
                // text after it. A value with no colon makes substring throw, and the catch below
                // drops the query.
                int colon = dns.lastIndexOf(':');
                DatagramPacket sendPkt = new DatagramPacket(dnsPayload, dnsPayload.length, new InetSocketAddress(dns.substring(0, colon), Integer.parseInt(dns.substring(colon + 1))));
                socket.send(sendPkt);
                byte[] buffer = new byte[4096];
                DatagramPacket recvPkt = new DatagramPacket(buffer, buffer.length);
                // Blocks for at most 5000 ms; a timeout throws into the catch below, so no reply
                // is built.
                socket.receive(recvPkt);
                int len = recvPkt.getLength();
                if (len > 0) {
                    byte[] respPayload = Arrays.copyOf(buffer, len);
                    this.service.buildUdpReply(this.packet, ipHdrLen, respPayload);
                }
            } catch (Exception ignored) {
            }
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        return unit;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
