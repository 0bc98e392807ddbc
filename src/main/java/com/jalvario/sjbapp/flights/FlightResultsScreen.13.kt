package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.FlightDateUtils
import com.jalvario.sjbapp.ui.theme.AppTheme

// Small rounded label that shows the length of a stop and whether it needs an airport change.
@Composable
private fun LayoverPill(settings: AppSettings, minutes: Int, airportChange: Boolean, modifier: Modifier = Modifier) {
    // Latvian uses a language-code overload, while the Russian and English labels below pass a
    // Boolean; this value feeds only the third argument.
    val duration = FlightDateUtils.hoursMinutesLabel(minutes, "lv")
    // Arguments go Russian, English, Latvian, matching the text of each string.
    val prefix = settings.t(
        "Пересадка ${FlightDateUtils.hoursMinutesLabel(minutes, false)}",
        "Layover ${FlightDateUtils.hoursMinutesLabel(minutes, true)}",
        "Pārsēšanās $duration",
    )
    val label = if (airportChange) {
        prefix + settings.t(" · смена аэропорта", " · airport change", " · lidostas maiņa")
    } else prefix
    // The 999.dp radius exceeds half the pill's height, so Compose clamps it into fully rounded
    // ends at any text size.
    Box(
        modifier = modifier
            .background(Color(0xFFFDE9DF), RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(label, color = AppTheme.colors.accentRust, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    }
}
