package com.elriro.blocker.ui

import com.elriro.blocker.billing.AccountProfile
import com.elriro.blocker.billing.CheckoutSession
import com.elriro.blocker.data.PreferencesRepository
import com.elriro.blocker.data.ProtectionStats

/** State rendered by the home screen. */
data class UiState(
    val isProtected: Boolean = false,
    val isBusy: Boolean = false,
    val blocklistSize: Int = 0,
    val stats: ProtectionStats = ProtectionStats(),
    val lastBlocked: String = "",
    val startOnBoot: Boolean = true,
    val compatibleMode: Boolean = false,
    val upstreamDns: String = PreferencesRepository.DEFAULT_DNS,
    val needsVpnPermission: Boolean = false,
    val account: AccountProfile = AccountProfile(),
    val accountError: String? = null,
    val checkout: CheckoutSession? = null,
)
