/*
 * Checks how AccountRepository turns gateway replies into French user messages, using a local HTTP
 * server whose status code and body the test sets by hand. The server answers every request on the
 * gateway path with the current status and reply fields, so each case writes those fields and then
 * calls the repository. sendCodeError wraps one verification-code request and returns only its
 * failure message. The second test checks rules that need no server answer or that apply after
 * one: the code format, replies lacking a device or a subscription, and calls that need a stored
 * account.
 */
package com.elriro.blocker.billing

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    private val account = AccountRepository(ApplicationProvider.getApplicationContext())
    private var status = 200
    private var reply = ""
    /**
     * Binds to loopback on port 0, so the system picks a free port, which init then hands to the
     * app through a system property.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/gateway.php") { ex ->
            val bytes = reply.toByteArray()
            // A length of -1 tells the server that no body follows, which is how the empty-reply
            // case reaches the repository.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        // Kotlin runs initializers in declaration order, so account is already built when this
        // property is set.
        System.setProperty("appublock.base_url", "http://127.0.0.1:${server.address.port}")
    }

    private fun sendCodeError(status: Int, reply: String): String? {
        this.status = status
        this.reply = reply
        // Gives null when the request succeeds, so each assertion below that expects a text also
        // proves the request failed.
        return runBlocking { account.sendVerificationCode("Jean Dupont", "jean@gmail.com", true) }.exceptionOrNull()?.message
    }

    @Test
    fun unreadableRepliesBecomeHints() {
        // Firewall markers win over the status.
        assertTrue(sendCodeError(404, "<html>Security check</html>")!!.startsWith("Le pare-feu"))
        assertEquals("API introuvable (404). Redéployez le dossier website/api.", sendCodeError(404, "Not Found"))
        assertEquals("Erreur serveur (502).", sendCodeError(502, "Bad Gateway"))
        assertEquals("Aucune réponse du serveur (200).", sendCodeError(200, ""))
        assertEquals("Réponse serveur invalide (403).", sendCodeError(403, "Forbidden"))
        assertEquals("Envoi du code impossible", sendCodeError(200, """{"ok":false}"""))
        assertEquals("Code déjà envoyé", sendCodeError(429, """{"ok":false,"error":"Code déjà envoyé"}"""))
    }

    @Test
    fun partialRepliesAndMissingAccountsFail() = runBlocking {
        assertEquals(
            "Entrez le code à 6 chiffres reçu par e-mail.",
            account.register("Jean Dupont", "jean@gmail.com", true, "12a456").exceptionOrNull()?.message,
        )
        reply = """{"ok":true,"device":{"gmail":"jean@gmail.com"}}"""
        assertTrue(account.register("Jean Dupont", "jean@gmail.com", true, "123456").isFailure)
        reply = """{"ok":true,"subscription":{"active":true}}"""
        assertTrue(account.register("Jean Dupont", "jean@gmail.com", true, "123456").isFailure)
        // Neither refused reply stored a profile, so current() still gives the default one.
        assertEquals(AccountProfile(), account.current())

        assertEquals("Compte non enregistré", account.refreshLicense().exceptionOrNull()?.message)
        assertEquals("Compte non enregistré", account.startCheckout().exceptionOrNull()?.message)
    }
}
