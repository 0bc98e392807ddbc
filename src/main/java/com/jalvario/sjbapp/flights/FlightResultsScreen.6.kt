package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.theme.AppTheme

// === Filter bar ===

internal fun toggleAirline(filter: FlightFilterState, value: String, selected: Boolean) {
    // `selected` is the chip's state before the press: true removes the value, false adds it. The
    // set ignores duplicates.
    filter.selectedAirlines = if (selected) filter.selectedAirlines - value else filter.selectedAirlines + value
}

@Composable
internal fun AirportChips(airports: List<String>, filter: FlightFilterState) {
    ChipsRow(airports, filter.selectedAirports) { value, selected ->
        filter.selectedAirports = if (selected) filter.selectedAirports - value else filter.selectedAirports + value
    }
}

@Composable
internal fun TimeFilterSection(filter: FlightFilterState, settings: AppSettings) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Slider(
            value = filter.depTimeMin,
            onValueChange = { newMin ->
                filter.depTimeMin = newMin
                if (newMin > filter.depTimeMax) filter.depTimeMax = newMin
            },
            valueRange = 0f..1440f
        )
        Slider(
            value = filter.depTimeMax,
            onValueChange = { newMax ->
                filter.depTimeMax = newMax
                if (newMax < filter.depTimeMin) filter.depTimeMin = newMax
            },
            valueRange = 0f..1440f
        )
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            // SpaceBetween spreads the five labels evenly over the 0..1440 track, so 6 h sits at
            // 360 and 12 h at 720.
            listOf(0, 6, 12, 18, 24).forEach {
                Text(it.toString() + settings.t("ч", "h", "st"), fontSize = 9.5.sp, color = AppTheme.colors.inkSecondary)
            }
        }
    }
}

// === Chips row ===

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipsRow(values: List<String>, selected: Set<String>, onToggle: (String, Boolean) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        values.forEach { value ->
            val isSelected = value in selected
            val bg = if (isSelected) AppTheme.colors.accent else AppTheme.colors.surfaceVariant
            val fg = if (isSelected) Color.White else AppTheme.colors.inkPrimary
            Box(
                modifier = Modifier
                    .clip(AppTheme.shapes.small)
                    .background(bg)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
                    // Toggles on press, passing the chip's current selection state
                    .pointerInput(value, isSelected) {
                        // Keyed on isSelected so the gesture block restarts after each toggle;
                        // otherwise it would keep the first captured state and every later press
                        // would repeat the same add or remove.
                        awaitEachGesture {
                            // The Initial pass sees the press before the chip's children, so the
                            // toggle fires on touch-down, not on release.
                            awaitFirstDown(pass = PointerEventPass.Initial)
                            onToggle(value, isSelected)
                            // Waits out the rest of this press, so a held finger toggles only
                            // once.
                            waitForUpOrCancellation(pass = PointerEventPass.Initial)
                        }
                    }
            ) {
                Text(value, color = fg, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
