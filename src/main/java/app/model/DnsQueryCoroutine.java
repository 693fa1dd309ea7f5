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
    public final byte[] $packet;
    public final VpnProxyService this$0;

    public DnsQueryCoroutine(VpnProxyService vpnProxyService, byte[] bArr, Continuation continuation) {
        super(2, continuation);
        this.this$0 = vpnProxyService;
        this.$packet = bArr;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DnsQueryCoroutine(this.this$0, this.$packet, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        DnsQueryCoroutine dnsQueryCoroutine = (DnsQueryCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        dnsQueryCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Unit unit = Unit.INSTANCE;
        ResultKt.throwOnFailure($result);
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            throw sneakyThrow(e);
        }
        try {
            try {
                // A failure to protect the socket is ignored, and the query is still sent.
                this.this$0.protect(socket);
            } catch (Exception e) {
            }
            try {
                // receive blocks for at most 5000 ms. A timeout throws, is swallowed below, and no
                // reply packet is built.
                socket.setSoTimeout(5000);
                // The IHL is the low nibble of the first byte, counted in 4-byte words. For
                // example, 0x45 gives 20 bytes, and adding the 8-byte UDP header puts the DNS data
                // at offset 28.
                int ipHdrLen = (this.$packet[0] & 15) * 4;
                int dnsOffset = ipHdrLen + 8;
                // When the offset equals the packet length, an empty payload is still sent. Only
                // an offset beyond the end returns early.
                if (dnsOffset > this.$packet.length) {
                    return unit;
                }
                byte[] dnsPayload = ArraysKt.copyOfRange(this.$packet, dnsOffset, this.$packet.length);
                // The youhu.dns setting (host:port) replaces the upstream server
                String dns = System.getProperty("youhu.dns", "223.5.5.5:53");
                int colon = dns.lastIndexOf(':');
                DatagramPacket sendPkt = new DatagramPacket(dnsPayload, dnsPayload.length, new InetSocketAddress(dns.substring(0, colon), Integer.parseInt(dns.substring(colon + 1))));
                socket.send(sendPkt);
                // A response longer than 4096 bytes is cut to fit this buffer.
                byte[] buffer = new byte[4096];
                DatagramPacket recvPkt = new DatagramPacket(buffer, buffer.length);
                socket.receive(recvPkt);
                int len = recvPkt.getLength();
                // A zero-length response produces no reply packet.
                if (len > 0) {
                    byte[] respPayload = Arrays.copyOf(buffer, len);
                    this.this$0.buildUdpReply(this.$packet, ipHdrLen, respPayload);
                }
            } catch (Exception e2) {
            }
        } finally {
            // The socket is closed on every path, including the early return, and any error from
            // close is ignored.
            try {
                socket.close();
            } catch (Exception e3) {
            }
        }
        return unit;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
