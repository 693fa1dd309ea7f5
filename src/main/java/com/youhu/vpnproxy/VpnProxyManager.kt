package com.youhu.vpnproxy

import android.content.Context
import android.content.Intent
import app.model.ProxyConfig

/**
 * Starts VpnProxyService with the config as an extra; the service reads it back under
 * EXTRA_CONFIG.
 */
class VpnProxyManager(val context: Context) {
    fun start(config: ProxyConfig) {
        val intent = Intent(context, VpnProxyService::class.java)
        intent.putExtra(EXTRA_CONFIG, config)
        context.startService(intent)
    }

    companion object {
        const val EXTRA_CONFIG = "config"
    }
}
