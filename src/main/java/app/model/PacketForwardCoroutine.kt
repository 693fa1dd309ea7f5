/*
 * Runs DnsQueryCoroutine for one packet on the IO dispatcher, suspending the caller until it
 * finishes.
 */
package app.model

import com.youhu.vpnproxy.VpnProxyService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PacketForwardCoroutine(service: VpnProxyService, packet: ByteArray) {
    withContext(Dispatchers.IO) {
        DnsQueryCoroutine(service, packet, null).invokeSuspend(Unit)
    }
}
