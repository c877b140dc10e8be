package com.elriro.blocker.ui.screens

import androidx.compose.runtime.Composer

import com.elriro.blocker.ui.UiState

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Holds the home screen state, eight callbacks and two change masks, then forwards them with the
 * Composer and Int it is invoked with.
 */
class HomeScreenKtExternalSyntheticLambda13(
    val state: UiState,
    val onAction0: Function0<*>,
    val onAction1: Function1<*, *>,
    val onAction2: Function1<*, *>,
    val onAction3: Function1<*, *>,
    val onAction4: Function0<*>,
    val onAction5: Function0<*>,
    val onAction6: Function0<*>,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(cmp: Composer, i: Int) {
        homeScreenLambda13(state, onAction0, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, changed, changed1, cmp, i)
    }
}
