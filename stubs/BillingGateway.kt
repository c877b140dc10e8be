/*
 * Stand-in for the billing gateway, an outside billing and sign-in service that this machine
 * can't reach. It serves GET /api/gateway.php?action=...&payload=... on 127.0.0.1 as
 * AccountRepository calls it (payload: URL-safe Base64 of a JSON object), keeps what it is told in
 * memory and computes every answer from that. It answers unpaid: no trial is granted, and only a
 * test's own call (markPaid, markAccountPaid) marks a payment made. Verification codes are printed
 * and handed over by codeFor, in place of the mail.
 * On its own: mvn -B test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.elriro.blocker.stubs.BillingGatewayKt [-Dexec.args=PORT]
 */
package com.elriro.blocker.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import org.json.JSONObject

class BillingGateway(port: Int = 0) {
    private class Account(val gmail: String, var fullName: String = "", var paidUntil: LocalDate? = null)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private val references = HashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The actions served, in order. */
    val actions: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/api/gateway.php") { ex -> send(ex, 200, "application/json", handle(ex.requestURI.rawQuery.orEmpty()).toString()) }
        server.createContext("/checkout") { ex -> send(ex, 200, "text/plain", "Paiement ${ex.requestURI.query}: en attente") }
    }

    fun start(): BillingGateway = apply { server.start() }

    fun stop() = server.stop(0)

    /** The code last sent to this Gmail, as the mail would carry it. */
    @Synchronized
    fun codeFor(gmail: String): String? = codes[gmail]

    /** For tests only: the payment behind this checkout reference is made. */
    @Synchronized
    fun markPaid(reference: String) = markAccountPaid(references.getValue(reference))

    /** For tests only: the account has paid for the next 30 days. */
    @Synchronized
    fun markAccountPaid(gmail: String) {
        accounts.getValue(gmail).paidUntil = LocalDate.now().plusDays(30)
    }

    @Synchronized
    private fun handle(rawQuery: String): JSONObject {
        val params = rawQuery.split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val body = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(params["payload"]), Charsets.UTF_8))
        }.getOrNull() ?: return refuse("Requête invalide.")
        actions.add(params["action"].orEmpty())
        return when (params["action"]) {
            "send_code" -> signUp(body) { gmail ->
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[gmail] = code
                println("gateway: code $code for $gmail")
                JSONObject().put("ok", true).put("message", "Code envoyé à $gmail.")
            }
            "register" -> signUp(body) { gmail ->
                val known = accounts[gmail]
                if (known == null && body.optString("verification_code") != codes[gmail]) {
                    return refuse("Code de vérification incorrect.")
                }
                codes.remove(gmail)
                accountReply(accounts.getOrPut(gmail) { Account(gmail) }.apply { fullName = body.getString("full_name").trim() })
            }
            "license" -> accounts[body.optString("gmail")]?.let(::accountReply) ?: refuse("Compte introuvable.")
            "subscribe" -> {
                val account = accounts[body.optString("gmail")] ?: return refuse("Compte introuvable.")
                val reference = "ref-%08x".format(random.nextInt())
                references[reference] = account.gmail
                JSONObject().put("ok", true).put("reference", reference)
                    .put("checkout_url", "$baseUrl/checkout?ref=$reference")
                    .put("amount", 2.99).put("currency", "USD")
            }
            "payment_status" -> {
                val reference = body.optString("reference")
                val gmail = references[reference] ?: return refuse("Paiement introuvable.")
                accountReply(accounts.getValue(gmail)).put("reference", reference)
            }
            else -> refuse("Action inconnue.")
        }
    }

    private inline fun signUp(body: JSONObject, then: (String) -> JSONObject): JSONObject {
        val gmail = body.optString("gmail").trim().lowercase()
        return when {
            body.optString("full_name").trim().length < 2 -> refuse("Nom manquant.")
            !gmail.endsWith("@gmail.com") -> refuse("Adresse Gmail invalide.")
            !body.optBoolean("accept_privacy") -> refuse("Politique de confidentialité non acceptée.")
            else -> then(gmail)
        }
    }

    private fun accountReply(account: Account): JSONObject {
        val paidUntil = account.paidUntil?.takeUnless { it.isBefore(LocalDate.now()) }
        return JSONObject().put("ok", true)
            .put("device", JSONObject().put("full_name", account.fullName).put("gmail", account.gmail))
            .put("subscription", JSONObject().put("active", paidUntil != null).put("ends_at", paidUntil?.toString() ?: JSONObject.NULL))
    }

    private fun refuse(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val gateway = BillingGateway(args.firstOrNull()?.toInt() ?: 8080).start()
    println("gateway: listening on ${gateway.baseUrl} (the app's setting appublock.base_url)")
}
