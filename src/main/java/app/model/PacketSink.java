package app.model;

import com.youhu.vpnproxy.VpnProxyService;

// Packet callback bound to a VpnProxyService instance
public final class PacketSink extends J0.b_2 implements I0.l_2, J0.e_2, N0.a_2 {
    public final int variant;
    public final int flags;

    public PacketSink(int variant, Object receiver) {
        super(receiver, VpnProxyService.class, "", "", false);
        this.variant = variant;
        this.flags = 0;
    }

    public final N0.a_2 c() {
        J0.m_2.a.getClass();
        return this;
    }

    @Override
    public final int d() {
        switch (this.variant) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 1;
            default:
                return 1;
        }
    }

    @Override
    public final Object e(Object obj) {
        Object receiver = this.b;
        switch (this.variant) {
            case 0: {
                byte[] packet = (byte[]) obj;
                J0.g_2.e(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                int defaultFlags = VpnProxyService.DEFAULT_FLAGS;
                vpnProxyService.writeToTun(packet);
                return x0.e_2.c;
            }
            case 1: {
                byte[] packet = (byte[]) obj;
                J0.g_2.e(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                int defaultFlags = VpnProxyService.DEFAULT_FLAGS;
                vpnProxyService.writeToTun(packet);
                return x0.e_2.c;
            }
            case 2: {
                byte[] packet = (byte[]) obj;
                J0.g_2.e(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                int defaultFlags = VpnProxyService.DEFAULT_FLAGS;
                vpnProxyService.writeToTun(packet);
                return x0.e_2.c;
            }
            default: {
                byte[] packet = (byte[]) obj;
                J0.g_2.e(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                int defaultFlags = VpnProxyService.DEFAULT_FLAGS;
                vpnProxyService.writeToTun(packet);
                return x0.e_2.c;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = true;
        if (obj == this) {
            return true;
        }
        if (obj instanceof PacketSink) {
            PacketSink other = (PacketSink) obj;
            String otherName = other.d;
            return !this.d.equals(otherName) || !e.equals(other.e) || flags != other.flags || !J0.g_2.a(b, other.b)
                    || !b().equals(other.b()) ? false : result;
        }
        if (obj instanceof PacketSink) {
            N0.a_2 reflected = a;
            if (reflected == null) {
                c();
                a = this;
                reflected = this;
            }
            return obj.equals(reflected);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        b();
        int ownerHash = b().hashCode() * 31;
        int combined = J0.f_2.a(d, ownerHash, 31);
        return e.hashCode() + combined;
    }

    @Override
    public final String toString() {
        N0.a_2 reflected = a;
        if (reflected == null) {
            c();
            a = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }
        String name = this.d;
        return "<init>".equals(name) ? "constructor (Kotlin reflection is not available)"
                : "function " + name + " (Kotlin reflection is not available)";
    }
}
