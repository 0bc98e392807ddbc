package com.jalvario.sjbapp.flights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.PillToggle
import com.jalvario.sjbapp.ui.theme.AppTheme
import java.util.Locale

// Sort toggle shown in the flight filter bar.
@Composable
fun flightFilterSortToggle(filter: FlightFilterState, settings: AppSettings) {
    val options = listOf(
        FlightSortMode.PRICE to settings.t(
            "Сначала дешёвые",
            "Cheapest first",
            "Vispirms lētākie",
        ),
        FlightSortMode.TIME to settings.t(
            "По времени вылета",
            "By departure time",
            "Pēc izlidošanas laika",
        ),
    )
    PillToggle(
        selected = filter.sortMode,
        options = options,
        onSelect = { filter.sortMode = it },
    )
}

/** Formats a number of minutes as an "HH:MM" clock string. */
private fun clock(minutes: Float): String {
    // Fractions are truncated rather than rounded, so 125.7 gives 125, which formats as "02:05".
    // Hours do not wrap at 24, so 1500 gives "25:00".
    val total = minutes.toInt()
    return "%02d:%02d".format(total / 60, total % 60)
}

/** A group with an uppercase label, an optional trailing value on the right, and its content below. */
@Composable
private fun FilterGroup(
    title: String,
    trailing: String? = null,
    content: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title.uppercase(Locale.ROOT),
                color = AppTheme.colors.inkSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes all free width and pins the trailing value to the right
            // edge. It is laid out even when there is no trailing value.
            Spacer(Modifier.weight(1f))
            if (trailing != null) {
                Text(
                    text = trailing,
                    color = AppTheme.colors.accentRust,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        content()
    }
}
