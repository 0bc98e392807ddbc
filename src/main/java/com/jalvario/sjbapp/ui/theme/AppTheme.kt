/*
 * Exposes the current palette from LocalAppColors; reading colors needs a composable context.
 */
package com.jalvario.sjbapp.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {
    val colors: AppColorPalette
        @Composable
        get() = LocalAppColors.current

    const val cardRadius = 18
}
