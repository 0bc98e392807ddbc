package com.jalvario.sjbapp.flights

import android.content.Context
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
import com.jalvario.sjbapp.data.FlightResult
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.FlightDateUtils
import com.jalvario.sjbapp.ui.common.openExternally
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * Arguments to t run Russian, English, Latvian. Every count other than 0 and 1 falls to the plural
 * branch.
 */
private fun stopsLabel(f: FlightResult, s: AppSettings): String = when (f.stops) {
    0 -> s.t("Прямой", "Direct", "Tiešais")
    1 -> s.t("1 пересадка", "1 stop", "1 pārsēšanās")
    else -> s.t("${f.stops} пересадки", "${f.stops} stops", "${f.stops} pārsēšanās")
}

/** Badge like "+1 день" / "+1 day" giving how many days after the journey start a date falls
 *  (overnight / next-day arrival). `null` when the date can't be parsed or the day difference
 *  can't be known. */
private fun dayShiftBadge(
    journeyStartDateOnly: String,
    s: AppSettings,
    raw: String,
): String? {
    // Only the date part is compared, so times of day never change the shift.
    val arrival = FlightDateUtils.dateOnlyIso(raw) ?: return null
    val diff = FlightDateUtils.daysBetween(journeyStartDateOnly, arrival) ?: return null
    // Singular unit only for exactly one day; any other difference uses the abbreviation.
    val unit = if (diff == 1)
        s.t("день", "day", "diena")
    else
        s.t("д.", "d", "d.")
    return "+$diff $unit"
}

fun openBooking(context: Context, flight: FlightResult) {
    openExternally(context, flight.bookingUrl)
}

@Composable
private fun BuyButton(label: String, onClick: () -> Unit) {
    // Top padding sits outside the background, leaving an unpainted gap. Vertical padding comes
    // after clickable, so the whole pill is tappable. The 999.dp radius is clamped to half the
    // height, giving fully round ends.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .background(AppTheme.colors.accentRust, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
}
