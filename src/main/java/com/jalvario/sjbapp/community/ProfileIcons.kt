/*
 * Defines add, edit and close icons as composable lambdas, each with a fixed size and a theme tint
 * read at composition. The add icon uses accentRust at 26 dp, and every edit and close icon uses
 * inkSecondary at 60% opacity in 15, 16 or 18 dp. All pass a null content description, so
 * accessibility services skip them and any label must come from the surrounding element.
 */
package com.jalvario.sjbapp.community

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * At 26 dp this is the largest icon here and the only one tinted accentRust.
 */
internal val addCircleIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.AddCircle,
        contentDescription = null,
        modifier = Modifier.size(26.dp),
        tint = AppTheme.colors.accentRust,
    )
}

/**
 * copy(alpha = 0.6f) keeps inkSecondary's colour channels and replaces its alpha with 0.6, so the
 * icon draws at 60% opacity.
 */
internal val editIcon18: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = AppTheme.colors.inkSecondary.copy(alpha = 0.6f),
    )
}

internal val closeIcon18: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = AppTheme.colors.inkSecondary.copy(alpha = 0.6f),
    )
}

internal val closeIcon16: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = AppTheme.colors.inkSecondary.copy(alpha = 0.6f),
    )
}

/**
 * Draws exactly like editIcon18 but is a separate lambda, so changing one leaves the other as it
 * is.
 */
internal val editProfileIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = AppTheme.colors.inkSecondary.copy(alpha = 0.6f),
    )
}

/**
 * Has the same settings as closeIcon18 but is a separate lambda, so an edit to either reaches only
 * its own callers.
 */
internal val closeIcon18Second: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = AppTheme.colors.inkSecondary.copy(alpha = 0.6f),
    )
}

internal val editIcon15: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = AppTheme.colors.inkSecondary.copy(alpha = 0.6f),
    )
}

internal val closeIcon15: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = AppTheme.colors.inkSecondary.copy(alpha = 0.6f),
    )
}
