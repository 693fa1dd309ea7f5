/*
 * Suspends until the given service's teardown call returns.
 */
package app.model

import com.youhu.vpnproxy.VpnProxyService

suspend fun CleanupCoroutine(service: VpnProxyService) {
    service.teardown()
}
