package com.jalvario.sjbapp.flights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.ui.theme.AppTheme

// Draws one leg row: the time, date, optional day badge, place and an optional warning label.

@Composable
private fun LegStackRow(
    time: String,
    date: String,
    dayBadge: String?,
    place: String,
    warning: Boolean = false,
    warningLabel: String = "",
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The fixed 68dp width keeps the place column lined up across stacked rows, whatever the
        // time or badge text; single-line texts here are cut rather than wrapped.
        Column(
            Modifier.width(68.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(time, color = AppTheme.colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // A null badge adds neither a Text nor its 4dp gap.
                if (dayBadge != null) {
                    Text(dayBadge, color = AppTheme.colors.accentRust, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
            Text(date, color = AppTheme.colors.inkSecondary, fontSize = 10.5.sp, maxLines = 1)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Place has no line limit, so long names wrap.
            Text(
                place,
                color = if (warning) AppTheme.colors.accentRust else AppTheme.colors.ink,
                fontSize = 12.5.sp,
                fontWeight = if (warning) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The label is drawn only when warning is true; otherwise it is ignored.
            if (warning) Text(warningLabel, color = AppTheme.colors.accentRust, fontSize = 10.5.sp)
        }
    }
}
