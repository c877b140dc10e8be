/*
 * Tests the home screen of MainActivity: the privacy policy page, the protection toggle with and
 * without a subscription, the statistics and blocklist counts, the settings, and starting and
 * stopping AdBlockVpnService. VPN consent is simulated by making VpnService.prepare return the
 * system confirm-dialog intent, which answerConsent waits for and answers. nextService pops the
 * next service start recorded on the application, so successive awaits see the starts in the order
 * the app made them. The running service is built by Robolectric from the captured start intent,
 * and stop intents are delivered to it by hand.
 */
package com.elriro.blocker.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.elriro.blocker.ElriroApp
import com.elriro.blocker.MainActivityTest
import com.elriro.blocker.MainActivityTest.Companion.gateway
import com.elriro.blocker.await
import com.elriro.blocker.awaitTrue
import com.elriro.blocker.shows
import com.elriro.blocker.tap
import com.elriro.blocker.vpn.AdBlockVpnService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : MainActivityTest() {
    private val app get() = ElriroApp.get()
    /**
     * Names the system VPN confirm dialog; the prepare result is set to it whenever consent must
     * be asked.
     */
    private val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")

    private fun nextService(): Intent? = shadowOf(app as Application).nextStartedService

    /** Answers the VPN consent screen that the toggle opened. */
    private fun answerConsent(result: Int) {
        var asked: Intent? = null
        rule.await {
            // Only a start-for-result of the consent dialog counts; other started activities are
            // skipped.
            shadowOf(rule.activity).nextStartedActivityForResult?.intent?.takeIf { it.component == consent.component }
                ?.also { asked = it } != null
        }
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked, result, null) }
    }

    @Test
    fun privacyPolicyOpensAndClosesAndTheToggleNeedsASubscription() {
        rule.tap("Lire la politique de confidentialité")
        rule.shows(rule.activity.getString(com.elriro.blocker.R.string.privacy_policy))
        rule.tap("← Retour")
        rule.tap("Lire la politique de confidentialité")
        rule.shows("← Retour")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.shows("Envoyer le code à mon Gmail")

        // Calls the view model directly; without a paid account the toggle only shows a message
        // and starts nothing.
        ViewModelProvider(rule.activity)[MainViewModel::class.java].onToggleProtection()
        rule.shows("Essai terminé — abonnez-vous pour réactiver la protection.")
        assertNull(nextService())
    }

    @Test
    fun homeShowsStatisticsTogglesProtectionAndAppliesSettings() {
        // Signs up and pays through the repository directly, so the screen opens on an active
        // subscription.
        runBlocking {
            app.account.sendVerificationCode("Awa Diallo", "awa@gmail.com", true)
            app.account.register("Awa Diallo", "awa@gmail.com", true, gateway.codeFor("awa@gmail.com")!!)
            gateway.markAccountPaid("awa@gmail.com")
            app.account.refreshLicense()
        }
        rule.shows("Protection désactivée")
        app.stats.recordBlocked("ads.example.com")
        app.stats.recordAllowed()
        app.stats.recordBlocked("ads.example.com")
        app.stats.recordBlocked("pixel.example.net")
        // Three blocks on two domains and one allowed lookup; outside compatible mode the
        // blocklist holds 4 domains.
        listOf("Bloquées : 3", "Autorisées : 1", "Domaines distincts : 2", "ads.example.com — 2", "Liste de blocage : 4 domaines")
            .forEach { rule.shows(it) }

        rule.tap("Politique de confidentialité")
        rule.tap("← Retour")
        // One tap turns starting on boot off, so the setting began switched on.
        rule.tap("Démarrer avec le téléphone")
        rule.await { !runBlocking { app.preferences.shouldStartOnBoot() } }
        rule.tap("Mode compatible")
        rule.shows("Liste de blocage : 8 domaines")
        assertEquals(false, runBlocking { app.preferences.isCompatibleMode() })
        rule.tap("Réinitialiser les statistiques")
        rule.shows("Bloquées : 0")

        // Consent refused, then given through the consent screen, then already given.
        ShadowVpnService.setPrepareResult(consent)
        rule.tap("Activer la protection")
        answerConsent(Activity.RESULT_CANCELED)
        assertNull(nextService())
        rule.tap("Activer la protection")
        answerConsent(Activity.RESULT_OK)
        rule.await { nextService()?.component?.className == AdBlockVpnService::class.java.name }
        ShadowVpnService.setPrepareResult(null)
        // A null prepare result means consent was already given, so the service starts without the
        // dialog.
        rule.tap("Activer la protection")
        var start: Intent? = null
        rule.await { nextService()?.also { start = it } != null }

        // Runs the service on the captured start intent so the screen can report it as active.
        val service = Robolectric.buildService(AdBlockVpnService::class.java, start).create().startCommand(0, 1)
        rule.shows("Protection active")
        // A new upstream DNS restarts the running service.
        rule.onNodeWithText("DNS en amont").performTextReplacement("127.0.0.1")
        rule.tap("Appliquer le DNS")
        rule.await { runBlocking { app.preferences.getUpstreamDns() } == "127.0.0.1" }
        // The restart shows up as a stop, then a plain start with no action.
        rule.await { nextService()?.action == AdBlockVpnService.ACTION_STOP }
        rule.await { nextService()?.action == null }
        rule.tap("Désactiver la protection")
        var stop: Intent? = null
        rule.await { nextService()?.also { stop = it } != null }
        assertEquals(AdBlockVpnService.ACTION_STOP, stop!!.action)
        // The stop reaches the service only when it is delivered here, with start id 2.
        service.withIntent(stop).startCommand(0, 2)
        rule.shows("Protection désactivée")

        rule.tap("Mon compte")
        rule.shows("Payer 2,99 USD / mois")
    }
}
