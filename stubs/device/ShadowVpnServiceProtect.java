/*
 * Part of the device stand-in (see ShadowVpnServiceBuilder): on a device VpnService.protect keeps
 * a UDP socket out of the tunnel; under Robolectric the real method calls into libcore and fails,
 * so this shadow answers true, as Robolectric's own shadow already does for TCP sockets.
 */
package device;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Always true here, while on Android a failed protect returns false.
        return true;
    }
}
