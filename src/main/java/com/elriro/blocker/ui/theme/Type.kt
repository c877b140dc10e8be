package com.elriro.blocker.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3's type scale, shared by the light and dark schemes.
 */
val elriroTypography = Typography()
