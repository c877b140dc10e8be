/*
 * Keeps the account and subscription state in a preferences DataStore and syncs it with a remote
 * gateway. Each network call builds a JSON body, which gateway Base64url-encodes into the query
 * string of a GET request sent by getJson. parseApiJson then turns any reply, JSON or not, into a
 * JSONObject whose ok flag decides success. Public calls run on Dispatchers.IO inside runCatching,
 * so validation, HTTP and parse failures all come back as a failed Result. Successful register,
 * refreshLicense and pollPayment replies go through saveAccount, which overwrites the stored
 * fields that profile emits. A first registration needs sendVerificationCode before register,
 * because register demands the six-digit code when no Gmail is stored.
 */
package com.elriro.blocker.billing

import android.content.Context
import android.provider.Settings
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class AccountRepository(private val context: Context) {
    /**
     * Every value is stored as a string, including the active flag, which holds "1" or "0".
     */
    private val keyCode = stringPreferencesKey("device_code")
    private val keyName = stringPreferencesKey("full_name")
    private val keyGmail = stringPreferencesKey("gmail")
    private val keyActive = stringPreferencesKey("sub_active")
    private val keyEnds = stringPreferencesKey("sub_ends")
    private val keyFingerprint = stringPreferencesKey("fingerprint")

    /**
     * Missing keys map to empty strings, and only the exact string "1" counts as active, so an
     * empty store yields a blank, inactive profile.
     */
    val profile: Flow<AccountProfile> = context.accountStore.data.map { p ->
        AccountProfile(
            deviceCode = p[keyCode].orEmpty(),
            fullName = p[keyName].orEmpty(),
            gmail = p[keyGmail].orEmpty(),
            subscriptionActive = p[keyActive] == "1",
            subscriptionEndsAt = p[keyEnds].orEmpty(),
        )
    }

    /**
     * Takes one snapshot of profile instead of observing it.
     */
    suspend fun current(): AccountProfile = profile.first()

    /**
     * Returns the stored identifier if it is not blank; otherwise it builds one and persists it,
     * so later calls return the same value.
     */
    suspend fun fingerprint(): String {
        val existing = context.accountStore.data.first()[keyFingerprint]
        if (!existing.isNullOrBlank()) return existing
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null or blank ANDROID_ID falls back to a random UUID, and that UUID stays fixed only
        // because the next line saves it.
        val fp = "and-${androidId?.takeUnless { it.isBlank() } ?: UUID.randomUUID().toString()}"
        context.accountStore.edit { it[keyFingerprint] = fp }
        return fp
    }

    suspend fun sendVerificationCode(
        fullName: String,
        gmail: String,
        acceptPrivacy: Boolean,
    ): Result<String> = withContext(Dispatchers.IO) {
        // Failed require checks and the error calls below both become Result.failure, carrying the
        // French message.
        runCatching {
            val name = fullName.trim()
            val mail = gmail.trim().lowercase(Locale.ROOT)
            require(name.length >= 2) { "Indiquez votre nom complet." }
            require(mail.endsWith("@gmail.com") && mail.contains("@")) {
                "Utilisez une adresse Gmail valide (@gmail.com)."
            }
            require(acceptPrivacy) { "Acceptez la politique de confidentialité pour créer un compte." }

            val body = JSONObject()
                .put("full_name", name)
                .put("gmail", mail)
                .put("accept_privacy", true)
                .put("device_fingerprint", fingerprint())
            // Any reply without ok set to true is thrown with the server's error text, or with the
            // default text. This includes the ok=false object that parseApiJson builds for
            // non-JSON replies.
            val json = gateway("send_code", body)
            if (!json.optBoolean("ok")) {
                error(json.optString("error", "Envoi du code impossible"))
            }
            json.optString("message", "Code envoyé à votre Gmail.")
        }
    }

    suspend fun register(
        fullName: String,
        gmail: String,
        acceptPrivacy: Boolean = false,
        verificationCode: String = "",
    ): Result<AccountProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val name = fullName.trim()
            val mail = gmail.trim().lowercase(Locale.ROOT)
            val code = verificationCode.trim()
            require(name.length >= 2) { "Indiquez votre nom complet." }
            require(mail.endsWith("@gmail.com") && mail.contains("@")) {
                "Utilisez une adresse Gmail valide (@gmail.com)."
            }
            require(acceptPrivacy) { "Acceptez la politique de confidentialité pour créer un compte." }

            // A code is only required when no account is stored on this device yet.
            val isNew = current().gmail.isBlank()
            if (isNew) {
                // Accepts exactly six digits after trimming, such as "123456". When a Gmail is
                // already stored, this check is skipped.
                require(Regex("^\\d{6}$").matches(code)) { "Entrez le code à 6 chiffres reçu par e-mail." }
            }

            val body = JSONObject()
                .put("full_name", name)
                .put("gmail", mail)
                .put("accept_privacy", true)
                .put("device_fingerprint", fingerprint())
            // The code is sent whenever one was typed, even when an account already exists.
            if (code.isNotBlank()) {
                body.put("verification_code", code)
            }
            val json = gateway("register", body)
            if (!json.optBoolean("ok")) {
                error(json.optString("error", "Inscription impossible"))
            }
            // getJSONObject throws if device or subscription is missing, so the Result fails even
            // though ok was true.
            val device = json.getJSONObject("device")
            val sub = json.getJSONObject("subscription")
            // Server values take precedence, and the trimmed input is used only when a field is
            // absent from the reply.
            saveAccount(
                fullName = device.optString("full_name", name),
                gmail = device.optString("gmail", mail),
                active = sub.optBoolean("active"),
                ends = sub.optString("ends_at"),
            )
        }
    }

    suspend fun refreshLicense(): Result<AccountProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val cur = current()
            // Fails before any request is made when neither a Gmail nor a device code is stored.
            if (cur.gmail.isBlank() && cur.deviceCode.isBlank()) error("Compte non enregistré")
            val body = JSONObject().put("device_fingerprint", fingerprint())
            if (cur.gmail.isNotBlank()) {
                body.put("gmail", cur.gmail)
            }
            if (cur.deviceCode.isNotBlank()) {
                body.put("device_code", cur.deviceCode)
            }
            val json = gateway("license", body)
            if (!json.optBoolean("ok")) {
                error(json.optString("error", "Licence introuvable"))
            }
            val device = json.getJSONObject("device")
            val sub = json.getJSONObject("subscription")
            // Absent fields fall back to the currently stored name and Gmail, so a partial reply
            // keeps the existing identity.
            saveAccount(
                fullName = device.optString("full_name", cur.fullName),
                gmail = device.optString("gmail", cur.gmail),
                active = sub.optBoolean("active"),
                ends = sub.optString("ends_at"),
            )
        }
    }

    /**
     * Requests a payment session with the country fixed to CD. Nothing is saved here; the stored
     * subscription changes only when pollPayment reports it.
     */
    suspend fun startCheckout(city: String = "Kinshasa"): Result<CheckoutSession> =
        withContext(Dispatchers.IO) {
            runCatching {
                val cur = current()
                if (cur.gmail.isBlank() && cur.deviceCode.isBlank()) error("Compte non enregistré")
                val body = JSONObject()
                    .put("device_fingerprint", fingerprint())
                    .put("city", city)
                    .put("country", "CD")
                if (cur.gmail.isNotBlank()) {
                    body.put("gmail", cur.gmail)
                }
                if (cur.deviceCode.isNotBlank()) {
                    body.put("device_code", cur.deviceCode)
                }
                val json = gateway("subscribe", body)
                if (!json.optBoolean("ok")) {
                    error(json.optString("error", "Paiement impossible"))
                }
                // reference and checkout_url are mandatory, because getString throws when they are
                // missing. amount and currency fall back to 2.99 and USD.
                CheckoutSession(
                    reference = json.getString("reference"),
                    checkoutUrl = json.getString("checkout_url"),
                    amount = json.optDouble("amount", 2.99),
                    currency = json.optString("currency", "USD"),
                )
            }
        }

    /**
     * Needs no stored account. It keeps the current name and Gmail and replaces only the
     * subscription fields, even when the payment is still inactive.
     */
    suspend fun pollPayment(reference: String): Result<AccountProfile> =
        withContext(Dispatchers.IO) {
            runCatching {
                val json = gateway("payment_status", JSONObject().put("reference", reference))
                if (!json.optBoolean("ok")) {
                    error(json.optString("error", "Statut indisponible"))
                }
                val sub = json.getJSONObject("subscription")
                val cur = current()
                saveAccount(
                    fullName = cur.fullName,
                    gmail = cur.gmail,
                    active = sub.optBoolean("active"),
                    ends = sub.optString("ends_at"),
                )
            }
        }

    /**
     * Blanks the identity and subscription keys but leaves the fingerprint, so the same device
     * identifier is sent on the next registration.
     */
    suspend fun logout() {
        context.accountStore.edit {
            it[keyCode] = ""
            it[keyName] = ""
            it[keyGmail] = ""
            it[keyActive] = "0"
            it[keyEnds] = ""
        }
    }

    private suspend fun saveAccount(
        fullName: String,
        gmail: String,
        active: Boolean,
        ends: String?,
    ): AccountProfile {
        // On Android, optString turns a JSON null into the text "null", so that literal is mapped
        // to empty. For example, "ends_at": null is stored as "".
        val endsVal = ends?.takeIf { it != "null" }
        context.accountStore.edit {
            // The device code is cleared on every save, whatever the reply contained.
            it[keyCode] = ""
            it[keyName] = fullName
            it[keyGmail] = gmail
            it[keyActive] = if (active) "1" else "0"
            it[keyEnds] = endsVal.orEmpty()
        }
        // Returns the values just written instead of rereading the store.
        return AccountProfile(
            deviceCode = "",
            fullName = fullName,
            gmail = gmail,
            subscriptionActive = active,
            subscriptionEndsAt = endsVal.orEmpty(),
        )
    }

    private fun gateway(action: String, body: JSONObject): JSONObject {
        // URL_SAFE with NO_WRAP and NO_PADDING gives a single line of letters, digits, - and _,
        // which enc then URL-encodes for the query.
        val payload = Base64.encodeToString(
            body.toString().toByteArray(StandardCharsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        // The request is a GET, so the whole encoded body travels in the URL.
        val url = ApiConfig.GATEWAY + "?action=" + enc(action) + "&payload=" + enc(payload)
        return getJson(url)
    }

    private fun getJson(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "GET"
            connectTimeout = 20000
            readTimeout = 25000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-AppuBlock-Client", "android")
            setRequestProperty("User-Agent", "AppuBlock/1.0 (Android; subscription-client)")
        }
        try {
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null. A null stream gives
            // empty text instead of an exception.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            return parseApiJson(text ?: "", code)
        } finally {
            // Runs after reading succeeds or throws, so the connection is released either way.
            conn.disconnect()
        }
    }

    private fun parseApiJson(text: String, httpCode: Int): JSONObject {
        val trimmed = text.trim()
        // Only text that starts with a brace is parsed. Malformed JSON after the brace still
        // throws JSONException, which the callers' runCatching turns into a failure.
        if (trimmed.startsWith("{")) {
            return JSONObject(trimmed)
        }
        // Firewall challenge pages come back as HTML instead of JSON.
        val waf = trimmed.contains("Tiger Protect", ignoreCase = true) ||
            trimmed.contains("Security check", ignoreCase = true) ||
            trimmed.contains("o2switch", ignoreCase = true) ||
            trimmed.contains("security-challenge", ignoreCase = true)
        // Cases are checked in order. A firewall page returned with status 500 gets the firewall
        // hint, and a blank reply with status 404 reports 404 instead of no response.
        val hint = when {
            waf -> "Le pare-feu o2switch (Tiger Protect) bloque l’app. Dans cPanel, ajoutez une exception WAF pour /api/* (voir O2SWITCH-WAF.md)."
            httpCode == 404 -> "API introuvable (404). Redéployez le dossier website/api."
            httpCode >= 500 -> "Erreur serveur ($httpCode)."
            trimmed.isBlank() -> "Aucune réponse du serveur ($httpCode)."
            else -> "Réponse serveur invalide ($httpCode)."
        }
        // Returns an ok=false object instead of throwing, so callers report the hint through their
        // usual error path.
        return JSONObject().put("ok", false).put("error", hint)
    }

    /**
     * Percent-encodes the value as UTF-8 so it can be placed in the query string.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
