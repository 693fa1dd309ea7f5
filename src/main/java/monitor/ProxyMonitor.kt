package monitor

import android.content.pm.PackageManager
import app.model.ConnTracker
import app.model.ProxyConfig

/**
 * Per-start companion of the TCP handler; keeps the table of destinations the tunnel has seen.
 */
class ProxyMonitor(packageManager: PackageManager, config: ProxyConfig) {
    /**
     * Created once per monitor, so each start gets its own tracker.
     */
    @JvmField val tracker = ConnTracker()
}
