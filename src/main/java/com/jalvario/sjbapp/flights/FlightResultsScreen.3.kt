package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.ui.theme.AppTheme

// Click handlers for the "widen stops" choices on the empty results view.

private fun emptyViewWidenOneStop(onWidenStops: (String) -> Unit) = onWidenStops("1")

/**
 * Sends the same "2plus" value as the inner variant, so the callback cannot tell which of the two
 * was tapped.
 */
private fun emptyViewWidenTwoPlusStopsOuter(onWidenStops: (String) -> Unit) = onWidenStops("2plus")

private fun emptyViewWidenTwoPlusStopsInner(onWidenStops: (String) -> Unit) = onWidenStops("2plus")

@Composable
private fun WidenButton(label: String, onClick: () -> Unit) {
    // Background and clickable precede padding, so the fill and tap target span the padded area;
    // the 999.dp radius exceeds half the height and clamps to fully rounded ends.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.accentRust, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
