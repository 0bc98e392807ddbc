package com.jalvario.sjbapp.flights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.theme.AppTheme

// Stops modes: "0" is direct flights only, "1" is exactly one stop; anything else is unrestricted.
@Composable
fun EmptyFlightResultsView(
        settings: AppSettings,
        currentStopsMode: String,
        onWidenStops: ((String) -> Unit)?
) {
    // Each t call passes the same text in Russian, English and Latvian, in that order. The three
    // variants of every string must stay in that order.
    val title =
            when (currentStopsMode) {
                "0" ->
                        settings.t(
                                "Прямых рейсов не нашлось",
                                "No direct flights found",
                                "Tiešie reisi nav atrasti"
                        )
                "1" ->
                        settings.t(
                                "Рейсов ровно с 1 пересадкой не нашлось",
                                "No flights with exactly 1 stop found",
                                "Reisi ar tieši 1 pārsēšanos nav atrasti"
                        )
                else ->
                        settings.t(
                                "Ничего не нашлось",
                                "Nothing found",
                                "Nekas nav atrasts"
                        )
            }
    val subtitle =
            if (currentStopsMode == "0" || currentStopsMode == "1") {
                settings.t(
                        "Либо их правда нет на эту дату, либо источник данных сейчас барахлит.",
                        "Either there really aren't any on this date, or the data source is having a hiccup.",
                        "Vai nu to tiešām nav šajā datumā, vai arī datu avotam pašlaik ir traucējumi."
                )
            } else {
                settings.t(
                        "Попробуй расширить время пересадки или сменить дату.",
                        "Try widening the layover time or changing the date.",
                        "Mēģini paplašināt pārsēšanās laiku vai mainīt datumu."
                )
            }
    Column(
            modifier =
                    Modifier.fillMaxWidth().padding(start = 20.dp, top = 40.dp, end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has a null content description because the title text below carries the
        // message.
        Icon(
                imageVector = Icons.Outlined.FlightTakeoff,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = AppTheme.colors.inkSecondary
        )
        Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                    text = title,
                    color = AppTheme.colors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
            )
            Text(text = subtitle, color = AppTheme.colors.inkSecondary, fontSize = 13.sp)
        }
        // Widen buttons appear only when a callback is supplied. For any mode other than "0" or
        // "1", this column is still laid out but holds no buttons.
        if (onWidenStops != null) {
            Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                if (currentStopsMode == "0") {
                    // From direct-only, both wider modes are offered. "2" is outside the "0"/"1"
                    // set, so it means an unrestricted search.
                    WidenButton(
                            label =
                                    settings.t(
                                            "✈ Искать с 1 пересадкой",
                                            "✈ Search with 1 stop",
                                            "✈ Meklēt ar 1 pārsēšanos"
                                    ),
                            onClick = remember(onWidenStops) { { onWidenStops("1") } }
                    )
                    WidenButton(
                            label =
                                    settings.t(
                                            "✈ Искать с 2+ пересадками",
                                            "✈ Search with 2+ stops",
                                            "✈ Meklēt ar 2+ pārsēšanās"
                                    ),
                            onClick = remember(onWidenStops) { { onWidenStops("2") } }
                    )
                } else if (currentStopsMode == "1") {
                    // Exactly-one-stop can only widen to unrestricted. No button narrows the
                    // search back to direct flights.
                    WidenButton(
                            label =
                                    settings.t(
                                            "✈ Искать с 2+ пересадками",
                                            "✈ Search with 2+ stops",
                                            "✈ Meklēt ar 2+ pārsēšanās"
                                    ),
                            onClick = remember(onWidenStops) { { onWidenStops("2") } }
                    )
                }
            }
        }
    }
}
