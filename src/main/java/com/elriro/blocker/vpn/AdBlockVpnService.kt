package com.elriro.blocker.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.elriro.blocker.ElriroApp
import com.elriro.blocker.R
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The local VPN: only the DNS address is routed into the tunnel, where DnsProxyEngine answers
 * blocked names itself and forwards the rest to the upstream DNS.
 */
class AdBlockVpnService : VpnService() {

    // Touched only on the worker, one at a time.
    private var tunnel: ParcelFileDescriptor? = null
    private var engine: DnsProxyEngine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            worker.launch { stopTunnel() }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, buildNotification())
        worker.launch { startTunnel() }
        return START_STICKY
    }

    override fun onRevoke() {
        worker.launch { stopTunnel() }
        super.onRevoke()
    }

    override fun onDestroy() {
        worker.launch { stopTunnel() }
        super.onDestroy()
    }

    private suspend fun startTunnel() {
        if (engine != null) return
        val app = application as ElriroApp
        val upstream = app.preferences.getUpstreamDns()
        val builder = Builder()
            .setSession(getString(R.string.vpn_session_name))
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
            .addDnsServer(InetAddress.getByName(TUN_DNS))
            .addRoute(InetAddress.getByName(TUN_DNS), 32)
        // The engine reads the tunnel in a blocking loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setBlocking(true)
        // Null when consent was withdrawn or the system refused the tunnel: nothing to run.
        val pfd = builder.establish()
        if (pfd == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        app.stats.resetSession()
        tunnel = pfd
        engine = DnsProxyEngine(
            tunIn = FileInputStream(pfd.fileDescriptor),
            tunOut = FileOutputStream(pfd.fileDescriptor),
            blocklist = app.blocklist,
            stats = app.stats,
            upstreamDns = upstream,
            protectSocket = { protect(it) },
            onBlockedDomain = { domain ->
                lastBlocked.value = domain
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
            },
        ).also { it.start() }
        running.value = true
        app.preferences.setProtectionEnabled(true)
    }

    private suspend fun stopTunnel() {
        val current = engine ?: return
        current.stop()
        engine = null
        runCatching { tunnel?.close() }
        tunnel = null
        running.value = false
        (application as ElriroApp).preferences.setProtectionEnabled(false)
    }

    private fun buildNotification(): Notification {
        val app = application as ElriroApp
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, AdBlockVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val last = lastBlocked.value
        return Notification.Builder(this, ElriroApp.CHANNEL_VPN)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(
                if (last.isEmpty()) getString(R.string.notification_active)
                else getString(R.string.notification_blocked_fmt, last)
            )
            .setSubText(getString(R.string.notification_session_fmt, app.stats.currentSessionBlocked()))
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_shield),
                    getString(R.string.action_stop),
                    stop,
                ).build()
            )
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.elriro.blocker.vpn.STOP"
        private const val NOTIFICATION_ID = 1
        private const val TUN_ADDRESS = "10.111.222.1"
        // The DNS server the tunnel announces; queries to it come into the tunnel.
        private const val TUN_DNS = "10.111.222.2"

        // One thread for every instance, so a stop and the start that follows it (a new upstream
        // DNS) run in the order they were asked for.
        @OptIn(ExperimentalCoroutinesApi::class)
        private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
        private val running = MutableStateFlow(false)
        private val lastBlocked = MutableStateFlow("")

        val lastBlockedDomain: StateFlow<String> = lastBlocked.asStateFlow()

        fun isRunning(): StateFlow<Boolean> = running.asStateFlow()

        /** Null when VPN consent was already given; otherwise the system's consent screen. */
        fun prepareIntent(context: Context): Intent? = prepare(context)

        fun start(context: Context) {
            context.startForegroundService(Intent(context, AdBlockVpnService::class.java))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, AdBlockVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
