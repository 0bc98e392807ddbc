package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.data.FlightLeg
import com.jalvario.sjbapp.data.FlightResult
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.FlightDateUtils
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * Renders one flight result as a card: price and totals header, one row per leg with layover pills
 * between them, then an optional Buy or Select button.
 */
@Composable
fun FlightResultCard(
    settings: AppSettings,
    flight: FlightResult,
    currency: String,
    mode: FlightCardMode = FlightCardMode.Buy,
    showActionButton: Boolean = true,
) {
    // Reading the language as state makes the whole card recompose when the app language changes.
    val isEn = settings.language.collectAsState().value.code == "en"
    val langCode = settings.language.collectAsState().value.code
    val context = LocalContext.current
    val firstLeg = flight.legs.firstOrNull()
    // Day-shift badges on every leg time are measured against this date, so times are compared
    // with the first leg's departure day rather than with each leg's own start.
    val journeyStartDateOnly = FlightDateUtils.dateOnlyIso(firstLeg?.dep)
    Column(
        modifier = Modifier.fillMaxWidth().background(AppTheme.colors.bgCard, RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The flight's own currency wins. The screen-level currency is used only when the
            // flight's currency is empty.
            val cur = if (flight.currency.isNotEmpty()) flight.currency else currency
            Text("${flight.price} $cur", color = AppTheme.colors.accentRust, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            Text(
                stopsLabel(flight, settings) + " · " + settings.t("В пути", "In flight", "Ceļā") + " " +
                    FlightDateUtils.hoursMinutesLabel(flight.duration, langCode),
                color = AppTheme.colors.inkSecondary,
                fontSize = 12.sp,
            )
        }

        Column {
            flight.legs.forEachIndexed { index, leg ->
                val isLast = index == flight.legs.lastIndex
                val next = flight.legs.getOrNull(index + 1)
                // True when the next leg departs from a different airport code than this leg
                // arrives at. It is always false on the last leg, since there is no next leg.
                val layoverAirportChange = !isLast && next != null && next.from != leg.to
                LegRow(
                    settings = settings,
                    leg = leg,
                    isLast = isLast,
                    depSuffix = dayShiftBadge(journeyStartDateOnly, settings, leg.dep),
                    arrSuffix = dayShiftBadge(journeyStartDateOnly, settings, leg.arr),
                    layoverAirportChange = layoverAirportChange,
                    isEn = isEn,
                )
                // No gap is added after the last leg, so the card's own spacing follows directly.
                Spacer(Modifier.padding(bottom = if (isLast) 0.dp else 8.dp))
                // layoversMin is indexed by leg, so entry i is drawn under leg i. The size check
                // only skips pills when the list is shorter than the legs, and it never throws.
                if (index < flight.layoversMin.size) {
                    LayoverPill(settings, flight.layoversMin[index], layoverAirportChange, Modifier.padding(start = 22.dp, bottom = 10.dp))
                }
            }
        }

        // When this is false, no button is shown in either mode.
        if (showActionButton) {
            when (mode) {
            is FlightCardMode.Buy -> {
                // Buy is hidden when there is no booking URL. The Select mode below always shows
                // its button.
                if (!flight.bookingUrl.isNullOrEmpty()) {
                    BuyButton(
                        settings.t("Купить", "Buy", "Pirkt"),
                        onClick = { buyClick(context, flight) },
                    )
                }
            }

            is FlightCardMode.Select -> {
                BuyButton(
                    settings.t("Выбрать", "Select", "Izvēlēties"),
                    onClick = mode.onClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun BuyButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().background(AppTheme.colors.accentRust, RoundedCornerShape(12.dp)).clickable { onClick() }.padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = AppTheme.colors.bgCard, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LayoverPill(settings: AppSettings, minutes: Int, airportChange: Boolean, modifier: Modifier = Modifier) {
    val prefix = settings.t("↪ пересадка:", "↪ layover:", "↪ pārsēšanās:")
    val airSuffix = if (airportChange) {
        " " + settings.t(
            "(смена аэропорта)",
            "(same city, other airport)",
            "(cita lidosta)",
        )
    } else {
        ""
    }
    // The language is read as state, so the duration label is recomputed when the language
    // changes.
    val text = prefix + " " + FlightDateUtils.hoursMinutesLabel(minutes, settings.language.collectAsState().value.code) + airSuffix

    Box(
        modifier = modifier
            .background(AppTheme.colors.bgPage, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
        Text(text, color = AppTheme.colors.inkSecondary, fontSize = 11.sp, fontStyle = FontStyle.Italic)
    }
}

@Composable
private fun LegRow(
    settings: AppSettings,
    leg: FlightLeg,
    isLast: Boolean,
    depSuffix: String,
    arrSuffix: String,
    layoverAirportChange: Boolean,
    isEn: Boolean,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The empty 12dp round box draws the leg's dot. The 5dp top padding lowers it toward the
        // first text line.
        Column(
            modifier = Modifier.padding(top = 5.dp, end = 12.dp).size(width = 12.dp, height = 12.dp).background(AppTheme.colors.rule, RoundedCornerShape(999.dp)),
        ) {}
        Column {
            Text(leg.from + " → " + leg.to, color = AppTheme.colors.inkPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                settings.t(
                    Airports.pretty(leg.from),
                    Airports.prettyEn(leg.from),
                    Airports.prettyLv(leg.from),
                ) + " → " + settings.t(
                    Airports.pretty(leg.to),
                    Airports.prettyEn(leg.to),
                    Airports.prettyLv(leg.to),
                ) + if (layoverAirportChange) (" · " + settings.t("смена аэропорта", "airport change", "lidostas maiņa")) else "",
                color = AppTheme.colors.inkSecondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.padding(top = 8.dp))
            Row {
                val depText = FlightDateUtils.shortDayMonthFromIso(leg.dep)
                    .replace("ИЗ", "ДЕП", ignoreCase = true) + " " + FlightDateUtils.isoToHhMm(leg.dep) + depSuffix
                val arrText = FlightDateUtils.shortDayMonthFromIso(leg.arr)
                    .replace("ИЗ", "ПРИБ", ignoreCase = true) + " " + FlightDateUtils.isoToHhMm(leg.arr) + arrSuffix
                Text(depText, color = AppTheme.colors.inkSecondary, fontSize = 12.sp)
                Spacer(Modifier.padding(horizontal = 12.dp))
                Text(arrText, color = AppTheme.colors.inkSecondary, fontSize = 12.sp)
            }
        }
    }
}
