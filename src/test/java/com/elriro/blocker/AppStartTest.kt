package com.elriro.blocker

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.elriro.blocker.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startLoadsTheBlocklistsAndOpensOnTheAccountScreen() {
        val app = ElriroApp.get()
        rule.await { app.blocklist.isReady.value }
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(ElriroApp.CHANNEL_VPN)
        assertEquals("Protection AppuBlock", channel.name)
        assertFalse(runBlocking { app.preferences.isProtectionEnabled() })
        assertEquals("", runBlocking { app.account.current() }.gmail)
        assertEquals(0L, app.stats.stats.value.blockedTotal)

        // Compatible mode is on by default: the strict list counts; the main list drops google.com.
        assertEquals(4, app.blocklist.loadedCount.value)
        assertTrue(app.blocklist.isBlocked("adcolony.net"))
        app.blocklist.setCompatibleMode(false)
        assertEquals(8, app.blocklist.loadedCount.value)
        assertTrue(app.blocklist.isBlocked("x.moatads.com"))

        rule.onNodeWithText("Envoyer le code à mon Gmail").assertExists()
        rule.onNodeWithText("Nom et prénom").assertExists()
    }
}
