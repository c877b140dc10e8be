/*
 * Creates the app-wide repositories once at process start and exposes them through a static
 * accessor. It then registers the low-importance VPN notification channel and asks the blocklist
 * repository to load. Other components reach these repositories through the Application instance,
 * so they can use them only after onCreate has run.
 */
package com.elriro.blocker

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.elriro.blocker.billing.AccountRepository
import com.elriro.blocker.data.BlocklistRepository
import com.elriro.blocker.data.PreferencesRepository
import com.elriro.blocker.data.StatsRepository

class ElriroApp : Application() {

    lateinit var preferences: PreferencesRepository
        private set

    lateinit var stats: StatsRepository
        private set

    lateinit var blocklist: BlocklistRepository
        private set

    lateinit var account: AccountRepository
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = PreferencesRepository(this)
        stats = StatsRepository(this)
        blocklist = BlocklistRepository(this)
        account = AccountRepository(this)
        createNotificationChannel()
        blocklist.loadAsync()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_VPN,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_desc)
            // Turns off the launcher badge for notifications on this channel.
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Channel id registered in createNotificationChannel; notifications meant for this channel
         * must use the same id.
         */
        const val CHANNEL_VPN = "elriro_vpn"

        @Volatile
        private var instance: ElriroApp? = null

        /**
         * Throws IllegalStateException when called before onCreate has assigned instance.
         */
        fun get(): ElriroApp =
            instance ?: throw IllegalStateException("AppuBlock non initialisée")
    }
}
