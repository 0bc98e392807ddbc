package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvario.sjbapp.data.FlightLeg
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.FlightDateUtils
import com.jalvario.sjbapp.ui.theme.AppTheme

// Draws one flight leg: its departure and arrival stacks, the timeline dot and rule,
// and the airline logo line.
@Composable
private fun LegRow(
    settings: AppSettings,
    leg: FlightLeg,
    isLast: Boolean,
    depDayBadge: String,
    arrDayBadge: String,
    showArrivalWarning: Boolean,
    isEn: Boolean,
) {
    // Collected as state, so the date labels recompose when the language changes.
    val langCode = settings.language.collectAsState().value.code
    // Cached per leg, and empty strings count as missing: airline "" with number "12" and aircraft
    // "A320" gives "? 12 · A320", and no number gives just the airline.
    val legLine = remember(leg) {
        val airline = leg.airline?.ifEmpty { null } ?: "?"
        val number = leg.flightNumber?.ifEmpty { null }
        val aircraft = leg.aircraft?.ifEmpty { null }?.let { " · $it" } ?: ""
        "${if (number != null) "$airline $number" else airline}$aircraft"
    }

    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Timeline column
        Column(
            modifier = Modifier.width(10.dp).padding(top = 3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(AppTheme.colors.accentRust, CircleShape),
            )
            // Weight 1 makes the rule take whatever height is left between the two dots, so it
            // stretches with the stack column.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .weight(1f)
                    .background(AppTheme.colors.ruleStrong),
            )
            // The last leg ends in a filled 10dp dot, while other legs end in an 8dp hollow ring.
            Box(
                modifier = Modifier
                    .size(if (isLast) 10.dp else 8.dp)
                    .background(
                        if (isLast) AppTheme.colors.accentRust else AppTheme.colors.bgPaper,
                        CircleShape,
                    )
                    .then(
                        if (!isLast) Modifier.border(
                            2.dp,
                            AppTheme.colors.accentRust,
                            CircleShape,
                        ) else Modifier,
                    ),
            )
        }

        // Stack column
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LegStackRow(
                time = FlightDateUtils.timeOnly(leg.dep),
                date = FlightDateUtils.shortDate(
                    FlightDateUtils.dateOnlyIso(leg.dep),
                    langCode,
                ),
                dayBadge = depDayBadge,
                place = airportLabel(leg.from, leg.fromName, leg.fromCity, leg.fromCountry),
            )

            // Middle: airline logo, airline, flight number and aircraft
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // No content description, because the airline is spelled out in the text beside
                // the logo.
                AsyncImage(
                    model = leg.airlineLogo,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp).clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    legLine,
                    color = AppTheme.colors.inkSecondary,
                    fontSize = 11.5.sp,
                )
            }

            // The warning label is passed every time but only shows when showArrivalWarning is
            // true.
            LegStackRow(
                time = FlightDateUtils.timeOnly(leg.arr),
                date = FlightDateUtils.shortDate(
                    FlightDateUtils.dateOnlyIso(leg.arr),
                    langCode,
                ),
                dayBadge = arrDayBadge,
                place = airportLabel(leg.to, leg.toName, leg.toCity, leg.toCountry),
                warning = showArrivalWarning,
                warningLabel = settings.t(
                    "⚠ смена аэропорта",
                    "⚠ airport change",
                    "⚠ lidostas maiņa",
                ),
            )
        }
    }
}

/**
 * Only a null code becomes "?". Without a name the label is the code alone, and empty city or
 * country parts are dropped.
 */
private fun airportLabel(
    code: String?,
    name: String?,
    city: String?,
    country: String?,
): String {
    val iata = code ?: "?"
    if (name.isNullOrEmpty()) return iata
    val place = listOfNotNull(
        city?.ifEmpty { null },
        country?.ifEmpty { null },
    ).joinToString(", ")
    // ("RIX", "Riga", "Riga", "Latvia") gives "RIX — Riga, Riga, Latvia", and with no city or
    // country it gives "RIX — Riga".
    return if (place.isEmpty()) "$iata — $name" else "$iata — $name, $place"
}
