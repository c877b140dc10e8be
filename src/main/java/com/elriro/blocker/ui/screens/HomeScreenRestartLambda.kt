package com.elriro.blocker.ui.screens

import androidx.compose.runtime.Composer

import com.elriro.blocker.ui.UiState

/**
 * Holds the home screen state, seven callbacks and two change masks, then forwards them with the
 * Composer and Int it is invoked with.
 */
class HomeScreenRestartLambda(
    val state: UiState,
    val onToggle: Function0<*>,
    val onSetBoot: Function1<*, *>,
    val onSetCompat: Function1<*, *>,
    val onSetUpstream: Function1<*, *>,
    val onReset: Function0<*>,
    val onOpenPrivacy: Function0<*>,
    val onOpenAccount: Function0<*>,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        restartHomeScreen(state, onToggle, onSetBoot, onSetCompat, onSetUpstream, onReset, onOpenPrivacy, onOpenAccount, changed, changed1, composer, force)
    }
}
