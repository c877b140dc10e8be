package com.elriro.blocker.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elriro.blocker.ui.screens.AccountScreen
import com.elriro.blocker.ui.screens.HomeScreen
import com.elriro.blocker.ui.screens.PrivacyPolicyScreen
import com.elriro.blocker.ui.theme.ElriroTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Kept at activity level rather than inside the composition, so handlePayDeepLink, which runs
     * outside Compose, can write it and restart the effect keyed on it. Null means no pending
     * checkout return.
     */
    private val deepLinkRef = mutableStateOf<String?>(null)
    /**
     * Set true by a success link and cleared only once the account reports an active subscription.
     */
    private val deepLinkSuccess = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Parsed before setContent, so the first composition already sees any pending payment
        // return.
        handlePayDeepLink(intent)
        enableEdgeToEdge()
        setContent {
            ElriroTheme {
                var showPrivacy by rememberSaveable { mutableStateOf(false) }
                // The account screen is shown first. The branch at 110 also forces it whenever the
                // subscription is inactive.
                var showAccount by rememberSaveable { mutableStateOf(true) }
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                val pendingVpnIntent by viewModel.pendingVpnIntent.collectAsStateWithLifecycle()

                val vpnLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult(),
                ) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        viewModel.onVpnPermissionGranted()
                    } else {
                        viewModel.onVpnPermissionDenied()
                    }
                }

                // The result is ignored, so the flow continues the same way whether notifications
                // are granted or refused.
                val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val granted = ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (!granted) {
                            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }

                // Launches only when the view model both flags the need and supplies an intent. It
                // then reports the request as consumed right after launching.
                LaunchedEffect(pendingVpnIntent, state.needsVpnPermission) {
                    val intent = pendingVpnIntent
                    if (state.needsVpnPermission && intent != null) {
                        vpnLauncher.launch(intent)
                        viewModel.consumeVpnPermissionRequest()
                    }
                }

                // Opens the checkout URL in a Custom Tab and then acknowledges it to the view
                // model. A null checkout ends the effect immediately.
                LaunchedEffect(state.checkout) {
                    val checkout = state.checkout ?: return@LaunchedEffect
                    val tabsIntent = CustomTabsIntent.Builder().build()
                    tabsIntent.launchUrl(this@MainActivity, Uri.parse(checkout.checkoutUrl))
                    viewModel.consumeCheckout()
                }

                // Restarts whenever either deep-link value changes. For example, a cancel link
                // without a ref leaves ref null and success false, so nothing is called.
                LaunchedEffect(deepLinkRef.value, deepLinkSuccess.value) {
                    if (deepLinkRef.value != null || deepLinkSuccess.value) {
                        viewModel.afterCheckoutReturn(deepLinkRef.value)
                        deepLinkRef.value = null
                    }
                }

                // An active subscription hides the account screen and clears the success flag.
                // With no gmail and no device code on the profile, the account screen is forced
                // back on.
                LaunchedEffect(state.account.subscriptionActive, deepLinkSuccess.value) {
                    if (state.account.subscriptionActive) {
                        showAccount = false
                        deepLinkSuccess.value = false
                    } else if (state.account.gmail.isBlank() && state.account.deviceCode.isBlank()) {
                        showAccount = true
                    }
                }

                // Back is intercepted only when there is a screen to leave. An account screen
                // shown because the subscription is inactive is not closable, since the branch at
                // 110 would show it again. In that case the default back handling applies.
                BackHandler(enabled = showPrivacy || (showAccount && state.account.subscriptionActive)) {
                    when {
                        showPrivacy -> showPrivacy = false
                        showAccount && state.account.subscriptionActive -> showAccount = false
                    }
                }

                when {
                    showPrivacy -> PrivacyPolicyScreen(onBack = { showPrivacy = false })
                    // Without an active subscription this branch always wins, so the home screen
                    // is unreachable.
                    showAccount || !state.account.subscriptionActive -> AccountScreen(
                        profile = state.account,
                        busy = state.isBusy,
                        error = state.accountError,
                        onSendCode = viewModel::sendVerificationCode,
                        onRegister = viewModel::register,
                        onPay = { viewModel.startPayment() },
                        onRefresh = viewModel::refreshLicense,
                        onContinue = { showAccount = false },
                        onLogout = {
                            viewModel.logout()
                            showAccount = true
                        },
                        onOpenPrivacy = { showPrivacy = true },
                    )
                    else -> HomeScreen(
                        state = state,
                        onToggle = viewModel::onToggleProtection,
                        onSetBoot = viewModel::setStartOnBoot,
                        onSetCompat = viewModel::setCompatibleMode,
                        onSetUpstream = viewModel::setUpstreamDns,
                        onReset = viewModel::resetStats,
                        onOpenPrivacy = { showPrivacy = true },
                        onOpenAccount = { showAccount = true },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return the newest link rather
        // than the launching one.
        setIntent(intent)
        handlePayDeepLink(intent)
    }

    private fun handlePayDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        // Links with any other scheme or host are ignored.
        if (data.scheme != "appublock" || data.host != "pay") return
        when (data.pathSegments.firstOrNull().orEmpty()) {
            "success" -> {
                deepLinkSuccess.value = true
                // A missing ref becomes an empty string, so a success return always carries a
                // non-null ref.
                deepLinkRef.value = data.getQueryParameter("ref") ?: ""
            }
            "cancel" -> {
                deepLinkSuccess.value = false
                deepLinkRef.value = data.getQueryParameter("ref")
                viewModel.refreshLicense()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including return from the Custom Tab checkout.
        viewModel.refreshLicense()
    }
}
