/*
 * Renders one scrolling account screen with two modes, chosen by whether the profile has a
 * non-blank gmail: a registration flow or a signed-in status view. Typed values live in local
 * remembered state that is seeded from the profile. Every action goes to a callback supplied by
 * the caller, so the screen does no network or billing work itself. Registration runs in order:
 * accept privacy, send a code, enter six digits, then register. While busy is true, inputs are
 * disabled and button labels change; error supplies a message line whose colour depends on its
 * text.
 */
package com.elriro.blocker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.elriro.blocker.billing.AccountProfile

/**
 * onSendCode receives (name, gmail, privacyAccepted), and onRegister receives the same values plus
 * the entered code. onLogout and onOpenPrivacy default to no-ops.
 */
@Composable
fun AccountScreen(
    profile: AccountProfile,
    busy: Boolean,
    error: String?,
    onSendCode: (String, String, Boolean) -> Unit,
    onRegister: (String, String, Boolean, String) -> Unit,
    onPay: () -> Unit,
    onRefresh: () -> Unit,
    onContinue: () -> Unit,
    onLogout: () -> Unit = {},
    onOpenPrivacy: () -> Unit = {},
) {
    // remember has no key, so these keep their first values across recompositions; later profile
    // changes reach them only through the LaunchedEffect below.
    var fullName by remember { mutableStateOf(profile.fullName) }
    var gmail by remember { mutableStateOf(profile.gmail) }
    // code, privacyAccepted and codeSent start empty or false and are never reset when the profile
    // changes.
    var code by remember { mutableStateOf("") }
    var privacyAccepted by remember { mutableStateOf(false) }
    var codeSent by remember { mutableStateOf(false) }
    // Derived from the profile, not from the typed gmail, so editing the field never switches
    // modes.
    val needsRegistration = profile.gmail.isBlank()

    // Reruns whenever the profile's name or gmail changes and copies only non-blank values. A
    // profile whose gmail becomes blank therefore leaves whatever the user has typed in the
    // fields.
    LaunchedEffect(profile.fullName, profile.gmail) {
        if (profile.fullName.isNotBlank()) fullName = profile.fullName
        if (profile.gmail.isNotBlank()) gmail = profile.gmail
    }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        cursorColor = Color(0xFF5EEAD4),
        focusedBorderColor = Color(0xFF5EEAD4),
        unfocusedBorderColor = Color.White.copy(alpha = 0.35f),
        focusedLabelColor = Color(0xFF99F6E4),
        unfocusedLabelColor = Color.White.copy(alpha = 0.6f),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0F766E), Color(0xFF042F2E))))
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("AppuBlock", style = MaterialTheme.typography.displayLarge, color = Color.White)
        Text(
            text = if (needsRegistration) {
                "Inscription ou reconnexion. Essai 2 jours à la 1ʳᵉ inscription. Ensuite 2,99 USD / mois."
            } else {
                "Essai gratuit 2 jours à l'inscription. Ensuite 2,99 USD / mois."
            },
            style = MaterialTheme.typography.bodyLarge,
            color = Color.White.copy(alpha = 0.75f),
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )

        // The status block appears only for a registered profile.
        if (!needsRegistration) {
            Text(profile.fullName, style = MaterialTheme.typography.headlineMedium, color = Color.White)
            Text(profile.gmail, style = MaterialTheme.typography.bodyLarge, color = Color(0xFF99F6E4))
            Spacer(Modifier.height(8.dp))
            // subscriptionEndsAt is interpolated as given, with no formatting applied here.
            Text(
                text = if (profile.subscriptionActive) {
                    "Accès actif jusqu'au ${profile.subscriptionEndsAt}"
                } else {
                    "Essai terminé — abonnez-vous pour continuer"
                },
                color = if (profile.subscriptionActive) Color(0xFF5EEAD4) else Color(0xFFFCA5A5),
            )
            Spacer(Modifier.height(16.dp))
        }

        // These two fields show in both modes; in signed-in mode the edited values are what the
        // reconnect button sends.
        OutlinedTextField(
            value = fullName,
            onValueChange = { fullName = it },
            label = { Text("Nom et prénom") },
            singleLine = true,
            enabled = !busy,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = gmail,
            onValueChange = { gmail = it },
            label = { Text("Adresse Google Gmail") },
            singleLine = true,
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(),
        )
        // Everything in this block belongs only to the registration flow.
        if (needsRegistration) {
        Spacer(Modifier.height(16.dp))

        // The whole row toggles the flag, so tapping the label works as well as tapping the box.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy) { privacyAccepted = !privacyAccepted },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = privacyAccepted,
                onCheckedChange = { privacyAccepted = it },
                enabled = !busy,
                colors = CheckboxDefaults.colors(
                    checkedColor = Color(0xFF14B8A6),
                    uncheckedColor = Color.White.copy(alpha = 0.55f),
                    checkmarkColor = Color.White,
                ),
            )
            Text(
                "J'accepte la politique de confidentialité",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.9f),
                modifier = Modifier.weight(1f),
            )
        }
        TextButton(onClick = onOpenPrivacy, enabled = !busy) {
            Text("Lire la politique de confidentialité", color = Color(0xFF5EEAD4))
        }
        Spacer(Modifier.height(8.dp))
        // codeSent becomes true as soon as the callback is called, whatever the callback's
        // outcome. The only gmail check is that it contains '@': "Al" with "a@b" enables the
        // button, while "A" does not.
        Button(
            onClick = {
                onSendCode(fullName, gmail, privacyAccepted)
                codeSent = true
            },
            enabled = !busy && privacyAccepted && fullName.length >= 2 && gmail.contains("@"),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (busy) "Envoi…" else "Envoyer le code à mon Gmail")
        }
        Spacer(Modifier.height(12.dp))
        // Any edit that is longer than six characters or contains a non-digit is rejected whole.
        // Pasting "12 345" leaves the previous code unchanged rather than keeping the digits.
        OutlinedTextField(
            value = code,
            onValueChange = { if (it.length <= 6 && it.all { c -> c.isDigit() }) code = it },
            label = { Text("Code reçu par email (6 chiffres)") },
            singleLine = true,
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(),
        )
        // The hint stays visible for the rest of this composition once a send has been attempted.
        if (codeSent) {
            Text(
                "Vérifiez votre boîte Gmail (et les spams).",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF99F6E4),
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        }
        // error doubles as a status channel: a message containing "envoyé" in any letter case is
        // shown in teal as success, and any other non-blank text is shown in red.
        if (!error.isNullOrBlank()) {
            val isSuccess = error.contains("envoyé", ignoreCase = true) || error.contains("Code envoyé", ignoreCase = true)
            Text(
                error,
                color = if (isSuccess) Color(0xFF99F6E4) else Color(0xFFFCA5A5),
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // The spinner sits under the message and is centred even though the column aligns to the
        // start.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp).align(Alignment.CenterHorizontally), color = Color(0xFF5EEAD4))
        }

        Spacer(Modifier.height(20.dp))
        // Registration requires privacy acceptance and exactly six digits; it does not check
        // codeSent, so an earlier code can be submitted directly.
        if (needsRegistration) {
            Button(
                onClick = { onRegister(fullName, gmail, privacyAccepted, code) },
                enabled = !busy && privacyAccepted && code.length == 6,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (busy) "Vérification…" else "Valider le code & me connecter")
            }
        } else {
            // In signed-in mode the privacy flag is passed as true and the code as an empty
            // string, using the current field values.
            Button(
                onClick = { onRegister(fullName, gmail, true, "") },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155)),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Créer mon compte / reconnexion") }
            Spacer(Modifier.height(10.dp))
            // The label changes while busy, but the button is disabled during that time anyway.
            Button(
                onClick = onPay,
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6)),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Ouverture du paiement…" else "Payer 2,99 USD / mois") }
            TextButton(onClick = onRefresh, enabled = !busy) { Text("Rafraîchir le statut") }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onLogout, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Déconnexion")
            }
        }
        // Continue depends only on subscriptionActive, so it can appear in either mode, and it is
        // not disabled while busy.
        if (profile.subscriptionActive) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onContinue,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5EEAD4),
                    contentColor = Color(0xFF042F2E),
                ),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Continuer") }
        }
    }
}
