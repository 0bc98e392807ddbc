/*
 * Holds a back-arrow icon as a composable lambda; the auto-mirrored vector flips under
 * right-to-left layout direction.
 */
package com.jalvario.sjbapp.community

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val arrowBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
    )
}
