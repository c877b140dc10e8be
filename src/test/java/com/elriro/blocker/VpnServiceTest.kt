package com.elriro.blocker

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elriro.blocker.dns.IpPacket
import com.elriro.blocker.stubs.TunDevice
import com.elriro.blocker.vpn.AdBlockVpnService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<ElriroApp>()
    private lateinit var dns: Process

    @Before
    fun setUp() {
        dns = startUpstreamDns("192.0.2.10 allowed.example\n")
        runBlocking { app.preferences.setUpstreamDns("127.0.0.1") }
        awaitTrue { app.blocklist.isReady.value }
    }

    @After
    fun tearDown() {
        dns.destroy()
        dns.waitFor()
    }

    @Test
    fun serviceAnswersBlockedNamesForwardsTheRestAndStopsFromItsNotification() {
        ShadowVpnService.setPrepareResult(null)
        AdBlockVpnService.start(app)
        val started = shadowOf(app as Application).nextStartedService
        val controller = Robolectric.buildService(AdBlockVpnService::class.java, started).create().startCommand(0, 1)
        awaitTrue { AdBlockVpnService.isRunning().value }
        assertTrue(runBlocking { app.preferences.isProtectionEnabled() })
        val tun = TunDevice.current!!

        val query = dnsQueryPacket("doubleclick.net")
        tun.write(query)
        val blocked = tun.read()!!
        // Addresses and ports swapped; the answer is 0.0.0.0 for the A query.
        assertArrayEquals(query.copyOfRange(12, 16), blocked.copyOfRange(16, 20))
        assertEquals(53, IpPacket.u16(blocked, 20))
        assertEquals(40000, IpPacket.u16(blocked, 22))
        assertArrayEquals(ByteArray(4), blocked.copyOfRange(blocked.size - 4, blocked.size))
        awaitTrue { AdBlockVpnService.lastBlockedDomain.value == "doubleclick.net" }
        awaitTrue { app.stats.stats.value.blockedTotal == 1L }
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("AppuBlock protège cet appareil", notification.extras.getString(Notification.EXTRA_TITLE))
        awaitTrue {
            val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.last()
            posted.extras.getString(Notification.EXTRA_TEXT) == "Dernier bloqué : doubleclick.net" &&
                posted.extras.getString(Notification.EXTRA_SUB_TEXT) == "1 bloqués cette session"
        }

        tun.write(dnsQueryPacket("allowed.example", id = 0x4321))
        val forwarded = tun.read()!!
        assertEquals(0x4321, IpPacket.u16(forwarded, 28))
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 10), forwarded.copyOfRange(forwarded.size - 4, forwarded.size))
        assertEquals(1L, app.stats.currentSessionBlocked())

        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 2)
        awaitTrue { !AdBlockVpnService.isRunning().value }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        awaitTrue { !runBlocking { app.preferences.isProtectionEnabled() } }
    }

    @Test
    fun bootStartsTheServiceOnlyWithBootStartProtectionAndConsent() {
        fun bootStarts(boot: Boolean, protection: Boolean, consent: Boolean): Boolean {
            runBlocking {
                app.preferences.setStartOnBoot(boot)
                app.preferences.setProtectionEnabled(protection)
            }
            ShadowVpnService.setPrepareResult(if (consent) null else Intent("android.net.vpn.PREPARE"))
            shadowOf(app as Application).clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
            // onReceive runs on the main looper, its checks on a background thread.
            shadowOf(Looper.getMainLooper()).idle()
            val end = System.currentTimeMillis() + 1_500
            while (shadowOf(app as Application).peekNextStartedService() == null && System.currentTimeMillis() < end) Thread.sleep(20)
            return shadowOf(app as Application).peekNextStartedService()?.component?.className ==
                AdBlockVpnService::class.java.name
        }
        assertTrue(bootStarts(boot = true, protection = true, consent = true))
        assertEquals(false, bootStarts(boot = false, protection = true, consent = true))
        assertEquals(false, bootStarts(boot = true, protection = false, consent = true))
        assertEquals(false, bootStarts(boot = true, protection = true, consent = false))
    }
}
