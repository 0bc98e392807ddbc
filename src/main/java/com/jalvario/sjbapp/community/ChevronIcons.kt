/*
 * Provides left and right chevron icons as composable lambdas at Icon's default size, both tinted
 * with the theme's accentRust colour.
 */
package com.jalvario.sjbapp.community

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * The tint is read from AppTheme when the lambda composes, so it follows the active theme, and the
 * null description hides the icon from accessibility services.
 */
internal val chevronLeftIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ChevronLeft,
        contentDescription = null,
        tint = AppTheme.colors.accentRust,
    )
}

internal val chevronRightIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ChevronRight,
        contentDescription = null,
        tint = AppTheme.colors.accentRust,
    )
}
