/*
 * MainViewModel merges the VPN service's running flag and last blocked domain, the blocklist size,
 * the stats, the preferences and the account profile with its own busy, permission, error and
 * checkout flows into one UiState for the screen. User actions launch coroutines in viewModelScope
 * that write preferences, start or stop AdBlockVpnService, or call account operations, and their
 * effects come back through the combined state. Starting protection can take two steps:
 * onToggleProtection either starts the service or exposes a consent intent, and the screen must
 * then call onVpnPermissionGranted or onVpnPermissionDenied. The busy flag is shared by protection
 * and account actions.
 */
package com.elriro.blocker.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elriro.blocker.ElriroApp
import com.elriro.blocker.billing.CheckoutSession
import com.elriro.blocker.data.ProtectionStats
import com.elriro.blocker.vpn.AdBlockVpnService
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<ElriroApp>()

    /**
     * Shown as UiState.isBusy and set by the protection toggle and by the account calls, but only
     * onToggleProtection checks it to ignore repeated taps.
     */
    private val _busy = MutableStateFlow(false)
    private val _needsPermission = MutableStateFlow(false)
    /**
     * Holds the consent intent from prepareIntent, exposed on its own so the screen can launch it.
     * consumeVpnPermissionRequest and both permission callbacks clear it.
     */
    private val _pendingVpnIntent = MutableStateFlow<Intent?>(null)
    val pendingVpnIntent: StateFlow<Intent?> = _pendingVpnIntent.asStateFlow()

    private val _accountError = MutableStateFlow<String?>(null)
    private val _checkout = MutableStateFlow<CheckoutSession?>(null)

    /**
     * Groups five sources because the typed combine overloads take at most five flows, and uiState
     * then combines this group with the other three.
     */
    private data class Core(
        val running: Boolean,
        val size: Int,
        val stats: ProtectionStats,
        val last: String,
        val boot: Boolean,
    )

    private val coreState =
        combine(
            AdBlockVpnService.isRunning(),
            app.blocklist.loadedCount,
            app.stats.stats,
            AdBlockVpnService.lastBlockedDomain,
            app.preferences.startOnBoot,
        ) { running, size, stats, last, boot ->
            Core(
                running = running,
                size = size,
                stats = stats,
                last = last,
                boot = boot,
            )
        }
    private val prefState =
        combine(
            app.preferences.compatibleMode,
            app.preferences.upstreamDns,
        ) { compatible, dns -> compatible to dns }
    /**
     * Packs the values for positional reads in uiState: first is the profile, second the error,
     * third the checkout and fourth the busy flag.
     */
    private val accountState =
        combine(app.account.profile, _accountError, _checkout, _busy) { profile, err, checkout, busy ->
            Quadruple(profile, err, checkout, busy)
        }

    /**
     * Emits UiState() until every source has emitted once. WhileSubscribed(5_000) keeps the
     * upstream collection running for five seconds after the last collector leaves.
     */
    val uiState: StateFlow<UiState> =
        combine(
            coreState,
            prefState,
            _needsPermission,
            accountState,
        ) { core, pref, needsPerm, acc ->
            UiState(
                isProtected = core.running,
                isBusy = acc.fourth,
                blocklistSize = core.size,
                stats = core.stats,
                lastBlocked = core.last,
                startOnBoot = core.boot,
                compatibleMode = pref.first,
                upstreamDns = pref.second,
                needsVpnPermission = needsPerm,
                account = acc.first,
                accountError = acc.second,
                checkout = acc.third,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    init {
        // Apply the stored compatibility mode and refresh the licence of a known account.
        viewModelScope.launch {
            // Applies the stored mode once at startup, before the collector below reacts to later
            // changes.
            app.blocklist.setCompatibleMode(app.preferences.isCompatibleMode())
            val profile = app.account.current()
            // Refreshes only when a gmail or device code exists, the same test used by
            // refreshLicense and startPayment.
            if (profile.gmail.isNotBlank() || profile.deviceCode.isNotBlank()) {
                app.account.refreshLicense()
            }
        }
        viewModelScope.launch {
            // Runs in its own launch so that this suspending collect does not hold up the licence
            // refresh above.
            app.preferences.compatibleMode.collect { enabled ->
                app.blocklist.setCompatibleMode(enabled)
            }
        }
    }

    fun onToggleProtection() {
        if (_busy.value) return
        // Set before the profile read suspends, so a second tap meanwhile is skipped.
        _busy.value = true
        viewModelScope.launch {
            val profile = app.account.current()
            // Only starting needs an active subscription. For example, with the subscription
            // inactive and the service running, the code goes on and stops the service.
            if (!profile.subscriptionActive && !AdBlockVpnService.isRunning().value) {
                _busy.value = false
                _accountError.value = "Essai terminé — abonnez-vous pour réactiver la protection."
                return@launch
            }
            try {
                if (AdBlockVpnService.isRunning().value) {
                    AdBlockVpnService.stop(getApplication())
                } else {
                    val prepare = AdBlockVpnService.prepareIntent(getApplication())
                    // A non-null intent means consent is still needed. The screen launches it and
                    // reports back through the permission callbacks, and busy is cleared meanwhile
                    // by the finally block.
                    if (prepare != null) {
                        _pendingVpnIntent.value = prepare
                        _needsPermission.value = true
                    } else {
                        AdBlockVpnService.start(getApplication())
                    }
                }
            } finally {
                // Runs even if start or stop throws, so the toggle cannot stay locked.
                _busy.value = false
            }
        }
    }

    fun consumeVpnPermissionRequest() {
        _needsPermission.value = false
        _pendingVpnIntent.value = null
    }

    fun onVpnPermissionGranted() {
        _needsPermission.value = false
        _pendingVpnIntent.value = null
        viewModelScope.launch {
            val profile = app.account.current()
            // Checks the subscription again, because this path is separate from the check in
            // onToggleProtection.
            if (!profile.subscriptionActive) {
                _accountError.value = "Abonnement requis."
                return@launch
            }
            AdBlockVpnService.start(getApplication())
        }
    }

    fun onVpnPermissionDenied() = consumeVpnPermissionRequest()

    fun setStartOnBoot(enabled: Boolean) {
        viewModelScope.launch { app.preferences.setStartOnBoot(enabled) }
    }

    fun setCompatibleMode(enabled: Boolean) {
        viewModelScope.launch {
            app.preferences.setCompatibleMode(enabled)
            // Applies the mode directly as well, so the init collector may apply the same value a
            // second time when the preference emits.
            app.blocklist.setCompatibleMode(enabled)
        }
    }

    fun setUpstreamDns(dns: String) {
        viewModelScope.launch {
            app.preferences.setUpstreamDns(dns)
            // Restarts a running service after saving the DNS. A stopped service is left stopped.
            if (AdBlockVpnService.isRunning().value) {
                AdBlockVpnService.stop(getApplication())
                AdBlockVpnService.start(getApplication())
            }
        }
    }

    fun resetStats() {
        viewModelScope.launch { app.stats.resetAll() }
    }

    fun sendVerificationCode(name: String, gmail: String, acceptPrivacy: Boolean) {
        viewModelScope.launch {
            _busy.value = true
            _accountError.value = null
            val result = app.account.sendVerificationCode(name, gmail, acceptPrivacy)
            _busy.value = false
            result
                .onSuccess { _accountError.value = it }
                .onFailure { _accountError.value = it.message ?: "Envoi du code échoué" }
        }
    }

    fun register(name: String, gmail: String, acceptPrivacy: Boolean = false, verificationCode: String = "") {
        viewModelScope.launch {
            _busy.value = true
            _accountError.value = null
            val result = app.account.register(name, gmail, acceptPrivacy, verificationCode)
            _busy.value = false
            result.onFailure { _accountError.value = it.message ?: "Inscription échouée" }
        }
    }

    fun logout() {
        viewModelScope.launch {
            app.account.logout()
            _accountError.value = null
            _checkout.value = null
        }
    }

    fun refreshLicense() {
        viewModelScope.launch {
            val profile = app.account.current()
            // With no account, returns without touching the busy or error state.
            if (profile.gmail.isBlank() && profile.deviceCode.isBlank()) return@launch
            _busy.value = true
            _accountError.value = null
            val result = app.account.refreshLicense()
            _busy.value = false
            // A failure with a null message sets the error to null, which clears it.
            result.onFailure { _accountError.value = it.message }
        }
    }

    fun startPayment() {
        viewModelScope.launch {
            _busy.value = true
            _accountError.value = null
            val profile = app.account.current()
            // Busy is cleared before the early return, so the screen is not stuck busy without an
            // account.
            if (profile.gmail.isBlank() && profile.deviceCode.isBlank()) {
                _busy.value = false
                _accountError.value = "Créez d’abord votre compte."
                return@launch
            }
            val result = app.account.startCheckout()
            _busy.value = false
            result
                .onSuccess { _checkout.value = it }
                .onFailure { _accountError.value = it.message ?: "Paiement impossible" }
        }
    }

    fun consumeCheckout() {
        // Sets the session back to null so that UiState.checkout no longer carries it.
        _checkout.value = null
    }

    fun afterCheckoutReturn(reference: String?) {
        // A null or blank reference falls back to a plain licence refresh.
        if (reference.isNullOrBlank()) {
            refreshLicense()
            return
        }
        viewModelScope.launch {
            _busy.value = true
            // Busy stays set across the poll and the refresh. Neither result is checked, and busy
            // is cleared only when both return.
            app.account.pollPayment(reference)
            app.account.refreshLicense()
            _busy.value = false
        }
    }
}
