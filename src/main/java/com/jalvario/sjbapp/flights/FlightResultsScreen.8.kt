package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.ui.theme.AppTheme

// Horizontally scrolling row of selectable filter chips; tapping a chip reports its value
// together with whether it was selected before the tap.
@Composable
private fun ChipsRow(values: List<String>, selected: Set<String>, onToggle: (String, Boolean) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // isActive is read at composition, so onToggle gets the pre-tap state. The chip only
        // changes once the caller updates selected. Duplicate values share one state.
        values.forEach { value ->
            val isActive = selected.contains(value)
            // Clip comes before clickable so the ripple stays inside the pill, and padding comes
            // after it so the whole padded chip is tappable. A 999.dp radius is clamped to half
            // the height, giving fully round ends.
            Box(
                modifier = Modifier
                    .background(
                        if (isActive) Color(0xFFFDE9DF) else AppTheme.colors.bgPaperAlt,
                        RoundedCornerShape(999.dp)
                    )
                    .clip(RoundedCornerShape(999.dp))
                    .clickable { onToggle(value, isActive) }
                    .padding(horizontal = 12.dp, vertical = 7.dp)
            ) {
                Text(
                    text = value,
                    color = if (isActive) Color(0xFFB04A1F) else AppTheme.colors.inkSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
