/*
 * Drives the account screens of MainActivity through the Compose rule and the gateway set up by
 * MainActivityTest. It checks what the app shows and which gateway actions it calls. The first
 * test shows that malformed names, non-Gmail addresses and missing consent are refused before any
 * request is made. The second follows one account through the code, registration and
 * re-registration, license refreshes, checkout, the return links and logout. licenseCalls counts
 * the license actions served so far, so the test can prove that a tap, a resume or a return link
 * each triggered a refresh.
 */
package com.elriro.blocker.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.elriro.blocker.ElriroApp
import com.elriro.blocker.MainActivityTest
import com.elriro.blocker.MainActivityTest.Companion.gateway
import com.elriro.blocker.await
import com.elriro.blocker.shows
import com.elriro.blocker.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest : MainActivityTest() {
    /**
     * A getter, so each use reads the account from the current application object.
     */
    private val account get() = ElriroApp.get().account

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun shows(text: String) = rule.shows(text)
    private fun tap(text: String) = rule.tap(text)
    private fun licenseCalls() = gateway.actions.count { it == "license" }

    private fun askForCode(name: String, gmail: String) {
        type("Nom et prénom", name)
        type("Adresse Google Gmail", gmail)
        tap("Envoyer le code à mon Gmail")
    }

    /** Delivers a link to the running activity, as the system does on return from checkout. */
    private fun openLink(link: String) = rule.runOnUiThread {
        val launch = rule.activity.intent
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // onNewIntent is protected, so it is reached through reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        // ActivityScenario finds its activity by the launch intent, which onNewIntent replaced.
        rule.activity.intent = launch
    }


    @Test
    fun codeRequestIsCheckedThenSent() {
        // Counts the actions served before the invalid attempts, so the check after them proves
        // none reached the gateway.
        val served = gateway.actions.size
        tap("J'accepte la politique de confidentialité")
        askForCode(" J", "jean@gmail.com")
        shows("Indiquez votre nom complet.")
        askForCode("Jean Dupont", "jean@example.com")
        shows("Utilisez une adresse Gmail valide (@gmail.com).")
        val noConsent = runBlocking { account.sendVerificationCode("Jean Dupont", "jean@gmail.com", false) }
        assertEquals("Acceptez la politique de confidentialité pour créer un compte.", noConsent.exceptionOrNull()?.message)
        assertEquals(served, gateway.actions.size)

        // Surrounding spaces and capital letters are removed, as the confirmation address shows.
        askForCode("Jean Dupont", " Jean@Gmail.com ")
        shows("Code envoyé à jean@gmail.com.")
        shows("Vérifiez votre boîte Gmail (et les spams).")
        assertEquals(6, gateway.codeFor("jean@gmail.com")!!.length)
    }

    @Test
    fun registerRefreshPayReturnAndLogOut() {
        tap("J'accepte la politique de confidentialité")
        askForCode("Awa Diallo", "awa@gmail.com")
        shows("Code envoyé à awa@gmail.com.")
        val code = gateway.codeFor("awa@gmail.com")!!
        // Picks a six-digit code that differs from the real one.
        type("Code reçu par email (6 chiffres)", if (code == "000000") "111111" else "000000")
        tap("Valider le code & me connecter")
        shows("Code de vérification incorrect.")
        type("Code reçu par email (6 chiffres)", code)
        tap("Valider le code & me connecter")
        shows("Essai terminé — abonnez-vous pour continuer")
        // Kept to show, after logout, that the fingerprint survives it.
        val fingerprint = runBlocking { account.fingerprint() }

        // A known account re-registers without a code; the gateway's answer carries the new name.
        type("Nom et prénom", "Awa B. Diallo")
        tap("Créer mon compte / reconnexion")
        rule.await { runBlocking { account.current() }.fullName == "Awa B. Diallo" }

        val calls = licenseCalls()
        tap("Rafraîchir le statut")
        rule.await { licenseCalls() == calls + 1 }
        // Leaving the resumed state and entering it again refreshes the license once more.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.await { licenseCalls() == calls + 2 }

        tap("Payer 2,99 USD / mois")
        var url: Uri? = null
        // The pay button starts another activity on the checkout URL; its URI is captured once
        // that activity is started.
        rule.await { shadowOf(rule.activity).nextStartedActivity?.data?.also { url = it } != null }
        assertTrue(url.toString().startsWith(gateway.baseUrl + "/checkout?ref="))
        val reference = url!!.getQueryParameter("ref")!!

        openLink("appublock://pay/cancel?ref=$reference")
        // The cancel link leads to another license check, and the account stays unpaid.
        rule.await { licenseCalls() >= calls + 3 }
        shows("Essai terminé — abonnez-vous pour continuer")

        // Once the payment is marked, the success link brings the active subscription and the home
        // screen.
        gateway.markPaid(reference)
        openLink("appublock://pay/success?ref=$reference")
        shows("Protection désactivée")
        assertTrue(runBlocking { account.current() }.subscriptionActive)

        tap("Mon compte")
        tap("Déconnexion")
        shows("Envoyer le code à mon Gmail")
        assertEquals("", runBlocking { account.current() }.gmail)
        assertEquals(fingerprint, runBlocking { account.fingerprint() })
    }
}
