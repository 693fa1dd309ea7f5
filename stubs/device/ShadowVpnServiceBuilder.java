/*
 * Stand-in for the device's TUN interface: a Robolectric shadow of VpnService.Builder. Under
 * Robolectric the real Builder cannot make a TUN, so this one records what the service asks for
 * (session, MTU, addresses, routes, DNS servers, allowed/disallowed apps) and establish() hands
 * back a descriptor onto an empty temp file. Tests (or a run) play the device: they give IP packets
 * to VpnProxyService.handlePacket and read what writeToTun wrote from tunFile, IP packets back to
 * back. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    // What the last tunnel was built with
    public static volatile String session;
    public static volatile int mtu;
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static final List<String> allowedApps = new CopyOnWriteArrayList<>();
    public static final List<String> disallowedApps = new CopyOnWriteArrayList<>();
    // The last TUN handed out: the file the service writes its packets to, and its descriptor
    public static volatile File tunFile;
    public static volatile ParcelFileDescriptor tun;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return builder;
    }

    /**
     * Unlike Android, which throws IllegalArgumentException on an invalid address or prefix,
     * nothing is checked here; addRoute is the same.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return builder;
    }

    /**
     * Never null here, unlike Android, which returns null when the app is not prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", ".bin");
        file.deleteOnExit();
        tunFile = file;
        tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }

    @Resetter
    public static void reset() {
        session = null;
        mtu = 0;
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        allowedApps.clear();
        disallowedApps.clear();
        tunFile = null;
        tun = null;
    }
}
