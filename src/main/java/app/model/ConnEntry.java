/*
 * Immutable record of an ip and port, with the protocol always "tcp" and a timestamp taken at
 * construction. equals and hashCode cover all four fields, so two entries differ whenever they
 * were created in different milliseconds.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;
import util.InputUtil;

public final class ConnEntry {
    public final String ip;
    public final int port;
    public final String protocol;
    public final long timestamp;

    public ConnEntry(String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.protocol = "tcp";
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnEntry)) {
            return false;
        }
        ConnEntry connEntry = (ConnEntry) obj;
        return Intrinsics.areEqual(this.ip, connEntry.ip) && this.port == connEntry.port && Intrinsics.areEqual(this.protocol, connEntry.protocol) && this.timestamp == connEntry.timestamp;
    }

    @Override
    public final int hashCode() {
        int combined = InputUtil.hashStep(this.protocol, ((this.ip.hashCode() * 31) + this.port) * 31, 31);
        long time = this.timestamp;
        // Folds the 64-bit timestamp into an int by XORing its high 32 bits into its low 32, the
        // same folding Long.hashCode uses.
        return combined + ((int) (time ^ (time >>> 32)));
    }

    @Override
    public final String toString() {
        return "ConnEntry(ip=" + this.ip + ", port=" + this.port + ", protocol=" + this.protocol + ", timestamp=" + this.timestamp + ")";
    }
}
