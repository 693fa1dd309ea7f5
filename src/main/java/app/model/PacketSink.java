/*
 * A Function1 that takes a byte array and writes it to writeToTun on the VpnProxyService held as
 * receiver. Extending CallableReference gives it Kotlin function-reference behaviour: equality by
 * name, signature, owner, receiver and flags, plus a text form. The variant picks a switch branch,
 * but each branch does the same cast, null check and write.
 */
package app.model;

import com.youhu.vpnproxy.VpnProxyService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KCallable;
import util.InputUtil;

// Packet callback bound to a VpnProxyService instance
public final class PacketSink extends CallableReference implements Function1, FunctionBase, KCallable {
    public final int variant;
    public final int flags;

    public PacketSink(int variant, Object receiver) {
        // The owner is fixed to VpnProxyService.class, and the name and signature are the same
        // constants for every instance. Variant is not part of equals, so two sinks that differ
        // only by variant but share a receiver compare equal.
        super(receiver, VpnProxyService.class, "", "", false);
        this.variant = variant;
        // Always 0, so flags never separates two instances in equals.
        this.flags = 0;
    }

    @Override
    protected final KCallable computeReflected() {
        // Returning itself makes compute() yield this object, so toString always falls through to
        // its own name-based text.
        return this;
    }

    @Override
    public final int getArity() {
        // Every variant gives 1, matching the single byte-array argument invoke expects.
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
    public final Object invoke(Object obj) {
        Object receiver = this.receiver;
        switch (this.variant) {
            case 0: {
                byte[] packet = (byte[]) obj;
                // A null packet throws here, before the service is touched.
                Intrinsics.checkNotNullParameter(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                vpnProxyService.writeToTun(packet);
                return Unit.INSTANCE;
            }
            case 1: {
                byte[] packet = (byte[]) obj;
                Intrinsics.checkNotNullParameter(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                vpnProxyService.writeToTun(packet);
                return Unit.INSTANCE;
            }
            case 2: {
                byte[] packet = (byte[]) obj;
                Intrinsics.checkNotNullParameter(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                vpnProxyService.writeToTun(packet);
                return Unit.INSTANCE;
            }
            default: {
                byte[] packet = (byte[]) obj;
                Intrinsics.checkNotNullParameter(packet, "");
                VpnProxyService vpnProxyService = (VpnProxyService) receiver;
                vpnProxyService.writeToTun(packet);
                return Unit.INSTANCE;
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
            String otherName = other.getName();
            // Two sinks are equal only when name, signature, flags, receiver and owner all match;
            // the receiver is compared null-safely.
            return !getName().equals(otherName) || !getSignature().equals(other.getSignature()) || flags != other.flags || !Intrinsics.areEqual(receiver, other.receiver)
                    || !getOwner().equals(other.getOwner()) ? false : result;
        }
        if (obj instanceof PacketSink) {
            KCallable reflected = compute();
            return obj.equals(reflected);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        getOwner();
        // Receiver and flags are left out of the hash. That still keeps equal sinks on equal
        // hashes, because equals also requires the same owner, name and signature.
        int ownerHash = getOwner().hashCode() * 31;
        int combined = InputUtil.hashStep(getName(), ownerHash, 31);
        return getSignature().hashCode() + combined;
    }

    @Override
    public final String toString() {
        KCallable reflected = compute();
        if (reflected != this) {
            return reflected.toString();
        }
        String name = getName();
        return "<init>".equals(name) ? "constructor (Kotlin reflection is not available)"
                : "function " + name + " (Kotlin reflection is not available)";
    }
}
