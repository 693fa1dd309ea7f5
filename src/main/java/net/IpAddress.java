package net;

// IPv4 addresses held as a big-endian int
public final class IpAddress {
    private IpAddress() {
    }

    // Dotted quad, e.g. 0x7f000001 -> "127.0.0.1"
    public static String intToString(int ip) {
        // Unsigned shifts and the 255 mask keep each octet in 0..255 even when ip is negative.
        return ((ip >>> 24) & 255) + "." + ((ip >>> 16) & 255) + "." + ((ip >>> 8) & 255) + "." + (ip & 255);
    }
}
