/*
 * Shows a placeholder page: a Scaffold with a top app bar showing the given title and the message
 * centred in the remaining space. Colours come from AppTheme.colors, read once per composition, so
 * the background and the secondary ink colour follow the active theme.
 */
package com.jalvario.sjbapp.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalvario.sjbapp.ui.theme.AppTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComingSoonScreen(title: String, message: String) {
    val colors = AppTheme.colors
    // The content box first applies the Scaffold's inner padding so the message stays clear of the
    // top bar. It then adds a fixed 24dp inset so long centred text does not touch the screen
    // edges.
    Scaffold(
        containerColor = colors.bgPaper,
        topBar = {
            TopAppBar(title = { Text(title) })
        },
        content = { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = message,
                    color = colors.inkSecondary,
                    textAlign = TextAlign.Center
                )
            }
        }
    )
}
