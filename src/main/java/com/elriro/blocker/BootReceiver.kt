/*
 * Restarts the blocking VPN after boot when the saved preferences ask for it, running the checks
 * on an IO coroutine while goAsync keeps the broadcast open.
 */
package com.elriro.blocker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.elriro.blocker.vpn.AdBlockVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as? ElriroApp ?: return@launch
                if (!app.preferences.shouldStartOnBoot()) return@launch
                if (!app.preferences.isProtectionEnabled()) return@launch
                // prepare returns null only when VPN consent already exists; otherwise the service
                // is not started, because no screen can ask for consent from here.
                if (VpnService.prepare(context) == null) AdBlockVpnService.start(context)
            } finally {
                pending.finish()
            }
        }
    }
}
