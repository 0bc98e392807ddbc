package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvario.sjbapp.data.FlightResult
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.FlightDateUtils
import com.jalvario.sjbapp.ui.theme.AppTheme

// Airports where the flight changes planes: every leg's origin except the first
// and every leg's destination except the last.
private fun FlightResult.layoverAirports(): Set<String> {
    // A set, so for legs A→B, B→C the shared B is counted once and the result is {B}.
    val result = mutableSetOf<String>()

    val trace = legs

    trace.forEachIndexed { index, leg ->
        if (index > 0) {
            leg.from?.let { result += it }
        }

        // A single-leg flight therefore yields an empty set.
        if (index < trace.lastIndex) {
            leg.to?.let { result += it }
        }
    }

    return result
}

private fun FlightResult.passesFilter(filter: FlightFilterState): Boolean {
    val airlines = legs.mapNotNull { it.airline }.toSet()

    // An empty airline selection filters nothing; otherwise any one leg's airline being selected
    // is enough.
    val airlineMatches = filter.selectedAirlines.isEmpty() || airlines.any { it in filter.selectedAirlines }

    val layovers = layoverAirports()

    // Direct flights have no layovers and always pass; a connecting flight passes only if at least
    // one of its layover airports is selected.
    val airportMatches = layovers.isEmpty() || layovers.any { it in filter.selectedAirports }

    val depTime = FlightDateUtils.minutesOfDay(legs.firstOrNull()?.dep)

    // Both bounds are inclusive, measured at the first leg's departure.
    val timeMatches = depTime >= filter.depTimeMin && depTime <= filter.depTimeMax

    return airlineMatches && airportMatches && timeMatches
}


@Composable
private fun FlightFilterBar(
    settings: AppSettings,
    airlines: List<String>,
    airports: List<String>,
    showAirports: Boolean,
    filter: FlightFilterState,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Hidden for a single airline, since selecting it would keep every flight.
        if (airlines.size > 1) {
            FilterGroup(
                title = settings.t("Авиакомпании", "Airlines", "Aviokompānijas"),
            ) {
                ChipsRow(
                    values = airlines,
                    selected = filter.selectedAirlines,
                    onToggle = remember(filter) { { value, selected -> filter.toggleAirline(value, selected) } },
                )
            }
        }

        if (showAirports && airports.isNotEmpty()) {
            FilterGroup(
                title = settings.t("Аэропорты пересадки", "Layover airports", "Pārsēšanās lidostas"),
            ) {
                airportFilterContent(airports, filter)
            }
        }

        FilterGroup(
            title = settings.t("Время вылета", "Departure time", "Izlidošanas laiks"),
            trailing = "${clock(filter.depTimeMin)} — ${clock(filter.depTimeMax)}",
        ) {
            departureTimeFilterContent(filter, settings)
        }

        FilterGroup(
            title = settings.t("Сортировка", "Sort", "Kārtošana"),
        ) {
            sortFilterContent(filter, settings)
        }
    }
}
