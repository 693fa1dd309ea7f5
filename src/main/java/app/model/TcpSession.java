/*
 * Holds the state of one relayed TCP connection between a device address and a destination. This
 * covers sequence numbers, the proxy socket and its streams, queued data, and the handshake and
 * FIN flags. The flags are volatile so that a write on one thread is seen by the others.
 * pendingData is a copy-on-write list, so it can be iterated while another thread adds to it.
 * Equality and hashing cover every field, mutable ones included.
 */
package app.model;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TcpSession {
    public long clientSeq; // ACK next client seq
    public final long clientSeqBase; // ISN of client
    public long serverSeqBase; // Our base seq
    public Socket proxySocket;
    public InputStream proxyInStream;
    public OutputStream proxyOutStream;
    public final int srcIP, srcPort; // src = device
    public final int dstIP, dstPort; // dst = destination

    // Tracks if the 3-way handshake is complete (SYN, SYN-ACK, ACK)
    public volatile boolean handshakeDone = false;
    public volatile boolean awaitingFirstPayload = false;

    public final CopyOnWriteArrayList pendingData = new CopyOnWriteArrayList();
    public volatile boolean clientFinReceived = false;
    public volatile boolean serverFinSent = false;
    public String dstHost;
    public volatile boolean shouldPool = false;
    public volatile boolean hasSemaphorePermit = false;

    /**
     * Must be non-null, because hashCode calls synBuffer.hashCode() directly.
     */
    public final ByteBuffer synBuffer;

    public TcpSession(int srcIP, int srcPort, int dstIP, int dstPort, long clientSeqBase,
               ByteBuffer synBuffer) {
        this.srcIP = srcIP;
        this.srcPort = srcPort;
        this.dstIP = dstIP;
        this.dstPort = dstPort;
        this.clientSeqBase = clientSeqBase;
        this.clientSeq = clientSeqBase;
        this.synBuffer = synBuffer;
        // Masking keeps the low 32 bits of the nanosecond clock, a value from 0 to 4294967295, the
        // range of a TCP sequence number; a long holds it so the unsigned value stays
        // non-negative.
        this.serverSeqBase = System.nanoTime() & 0xFFFFFFFFL;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TcpSession)) {
            return false;
        }
        TcpSession session = (TcpSession) other;
        if (srcIP != session.srcIP) {
            return false;
        }
        if (srcPort != session.srcPort) {
            return false;
        }
        if (dstIP != session.dstIP) {
            return false;
        }
        if (dstPort != session.dstPort) {
            return false;
        }
        if (clientSeqBase != session.clientSeqBase) {
            return false;
        }
        // ByteBuffer equality compares remaining contents, so two sessions match only if their SYN
        // buffers hold the same remaining bytes at the moment of the call.
        if (!Intrinsics.areEqual(synBuffer, session.synBuffer)) {
            return false;
        }
        if (serverSeqBase != session.serverSeqBase) {
            return false;
        }
        if (clientSeq != session.clientSeq) {
            return false;
        }
        if (handshakeDone != session.handshakeDone) {
            return false;
        }
        if (awaitingFirstPayload != session.awaitingFirstPayload) {
            return false;
        }
        if (!Intrinsics.areEqual(proxySocket, session.proxySocket)) {
            return false;
        }
        if (!Intrinsics.areEqual(proxyInStream, session.proxyInStream)) {
            return false;
        }
        if (!Intrinsics.areEqual(proxyOutStream, session.proxyOutStream)) {
            return false;
        }
        if (!Intrinsics.areEqual(pendingData, session.pendingData)) {
            return false;
        }
        if (clientFinReceived != session.clientFinReceived) {
            return false;
        }
        if (serverFinSent != session.serverFinSent) {
            return false;
        }
        if (!Intrinsics.areEqual(dstHost, session.dstHost)) {
            return false;
        }
        if (shouldPool != session.shouldPool) {
            return false;
        }
        return hasSemaphorePermit == session.hasSemaphorePermit;
    }

    /**
     * Because clientSeq, the flags and the socket fields take part, the hash changes as the
     * session progresses, and a session used as a key in a hash-based collection is not found
     * again after such a change.
     */
    @Override
    public final int hashCode() {
        int result = srcIP;
        result = result * 31 + srcPort;
        result = result * 31 + dstIP;
        result = result * 31 + dstPort;
        // Folds the 64-bit value into 32 bits the way Long.hashCode does; the 1231 and 1237 terms
        // below are Boolean.hashCode's values for true and false.
        result = result * 31 + (int) (clientSeqBase ^ (clientSeqBase >>> 32));
        result = result * 31 + synBuffer.hashCode();
        result = result * 31 + (int) (serverSeqBase ^ (serverSeqBase >>> 32));
        result = result * 31 + (int) (clientSeq ^ (clientSeq >>> 32));
        result = result * 31 + (handshakeDone ? 1231 : 1237);
        result = result * 31 + (awaitingFirstPayload ? 1231 : 1237);
        Socket socket = proxySocket;
        // A null proxy socket or stream adds 0, so sessions that are not yet connected still hash.
        result = result * 31 + (socket == null ? 0 : socket.hashCode());
        InputStream in = proxyInStream;
        result = result * 31 + (in == null ? 0 : in.hashCode());
        OutputStream out = proxyOutStream;
        result = result * 31 + (out == null ? 0 : out.hashCode());
        result = result * 31 + pendingData.hashCode();
        result = result * 31 + (clientFinReceived ? 1231 : 1237);
        result = result * 31 + (serverFinSent ? 1231 : 1237);
        String host = dstHost;
        result = result * 31 + (host != null ? host.hashCode() : 0);
        result = result * 31 + (shouldPool ? 1231 : 1237);
        return result * 31 + (hasSemaphorePermit ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        // Prints every field, the streams and the pending list included, so the output can be
        // long.
        return "TcpSession(srcIP=" + srcIP + ", srcPort=" + srcPort + ", dstIP=" + dstIP + ", dstPort=" + dstPort
                + ", clientSeqBase=" + clientSeqBase + ", synBuffer=" + synBuffer + ", serverSeqBase=" + serverSeqBase
                + ", clientSeq=" + clientSeq + ", handshakeDone=" + handshakeDone + ", awaitingFirstPayload="
                + awaitingFirstPayload + ", proxySocket=" + proxySocket + ", proxyInStream=" + proxyInStream
                + ", proxyOutStream=" + proxyOutStream + ", pendingData=" + pendingData + ", clientFinReceived="
                + clientFinReceived + ", serverFinSent=" + serverFinSent + ", dstHost=" + dstHost + ", shouldPool="
                + shouldPool + ", hasSemaphorePermit=" + hasSemaphorePermit + ")";
    }
}
