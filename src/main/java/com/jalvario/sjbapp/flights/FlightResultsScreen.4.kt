package com.jalvario.sjbapp.flights

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvario.sjbapp.data.FlightResult
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.FlightDateUtils
import com.jalvario.sjbapp.ui.theme.AppTheme

private val airportOptions = listOf("RIX", "ALA", "TSE", "NQZ", "IST", "DXB", "FCO", "CDG", "LHR", "VNO", "LED")
/**
 * The adult choices start at 1 and the child choices at 0, so there is always at least one adult.
 */
private val adultOptions = listOf(1, 2, 3, 4, 5, 6)
private val childOptions = listOf(0, 1, 2, 3, 4, 5)

private data class PassengerDraft(val id: Int, val isAdult: Boolean, val hasParents: Boolean = true)

@Composable
fun FlightResultsScreen(
    query: TravelQuery,
    vacationState: VacationOfferState,
    vacationError: String,
    onQueryChange: (TravelQuery) -> Unit,
    onSearch: () -> Unit,
    onBestOffer: () -> Unit,
    onBuy: (FlightResult) -> Unit,
    onOpenHotels: (FlightResult, FlightResult?) -> Unit,
    onRetryVacation: () -> Unit,
    embedded: Boolean = false,
    modifier: Modifier = Modifier
) {
    val settings = LocalAppSettings.current
    val compact = AppTheme.layout.isCompact
    var menuOpen by remember { mutableStateOf(false) }
    // "All" means no airline filter, here and in matchesAirlineFilter and exactMatchWarning.
    var airlineFilter by remember { mutableStateOf("All") }
    var selectedMax by remember { mutableStateOf<Int?>(null) }
    // 5 is the "any number of stops" value checked in filteredBroad.
    var maxStops by remember { mutableStateOf(5) }

    // Only offers with a return date and 1 to 40 nights are kept, so the per-night division below
    // always has a positive divisor.
    val baseBroad = vacationState.broadMatches
        .filter { it.returnDate != null && it.nights in 1..40 }
    // Built from baseBroad rather than filteredBroad, so choosing an airline never removes the
    // other choices. "All" always comes first, and blank airline names are left out.
    val airlineOptions = listOf("All") + baseBroad.mapNotNull { it.airline.ifBlank { null } }.distinct().sorted()
    // A maxStops of 5 means no limit. Offers with more than 5 stops are only shown at that value.
    val filteredBroad = baseBroad
        .filter { airlineFilter == "All" || it.airline == airlineFilter }
        .filter { maxStops == 5 || it.minStops <= maxStops }
    // Recomputed on every composition. If the filters drop the chosen night, selected becomes null
    // while selectedMax keeps its value.
    val selected = selectedMax?.let { selectedNights -> filteredBroad.firstOrNull { it.nights == selectedNights } }
    // Cheapest price per night for each departure airport of the selected night count, grouped by
    // the first leg's origin, cheapest first. Example: a 7-night offer at totalCents 84000 gives
    // 12000 per night. Prices of zero or less are skipped, and airports left with no price are
    // dropped. The !! cannot fail because selected is non-null only when selectedMax is set.
    val perNight = selected?.departures
        ?.groupBy { flight -> flight.wrapLegs().firstOrNull()?.from.orEmpty() }
        ?.mapValues { entry ->
            entry.value
                .mapNotNull { flight -> flight.totalCents.takeIf { it > 0.0 }?.let { it / selectedMax!!.toDouble() } }
                .minOrNull()
        }
        ?.mapNotNull { (iata, value) -> value?.let { iata to it } }
        ?.sortedBy { it.second }
        .orEmpty()
    // Embedded screens get an empty title, so the header below is skipped.
    val sectionTitle = if (embedded) "" else settings.t("✈️🏩 Перелет + Отель", "✈️🏩 Flight + Hotel", "✈️🏩 Lidojums + Viesnīca")

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (sectionTitle.isNotBlank()) {
            AppText(
                text = sectionTitle,
                fontSize = if (embedded) AppTextRole.Body.fontSize else AppTextRole.Title.fontSize,
                fontWeight = FontWeight.Black,
                color = AppTheme.colors.ink
            )
        }
        FlightSearchPanel(
            settings = settings,
            query = query,
            compact = compact,
            menuOpen = menuOpen,
            onMenuOpenChange = { menuOpen = it },
            onQueryChange = onQueryChange,
            onSearch = onSearch,
            onBestOffer = onBestOffer
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Filters.AirlineFilterMenu(settings, baseBroad, airlineFilter) { airlineFilter = it }
            Filters.MaxTransfersFilterMenu(settings, maxStops) { maxStops = it }
        }
        AppText(
            text = "${settings.t("Подготовка перелета + отеля", "Preparing flight + hotel", "Sagatavo lidojumu + viesnīcu")}...",
            color = AppTheme.colors.inkSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        // Return and second-leg lists keep only flights on the offer's own dates. Without a
        // selected night, all of them are empty or null.
        FlightResultsPanel(
            state = vacationState,
            error = vacationError,
            onBestOffer = onBestOffer,
            onBuy = onBuy,
            onOpenHotels = onOpenHotels,
            onRetryVacation = onRetryVacation,
            settings = settings,
            airlineOptions = airlineOptions,
            airlineFilter = airlineFilter,
            onAirlineChange = { airlineFilter = it },
            maxStops = maxStops,
            onMaxStopsChange = { maxStops = it },
            baseBroad = baseBroad,
            summaryTitle = settings.t("Итог сезона", "Season summary", "Sezonas kopsavilkums"),
            cardsTitle = settings.t("Карточки по ночам", "Night cards", "Nakšu kartes pa naktīm"),
            filteredBroad = filteredBroad,
            relevantNights = query.departPlusDate.vacationRelevantNights(query.departDate, query.departPlusEndDate, query.tripNights),
            perNight = perNight,
            selectedMax = selectedMax,
            onSelectNight = { selectedMax = it },
            outbound = selected?.departures?.firstOrNull(),
            outboundAirports = selected?.departures?.firstOrNull()?.wrapLegs()?.mapNotNull { it.from.ifBlank { null } }?.distinct().orEmpty(),
            firstReturn = selected?.returnDate?.let { selected.returned.firstOrNull { r -> r.date == it } },
            secondOutbound = selected?.secondDateDisplay?.let { secondDate ->
                selected.secondDepartures.filter { flight -> flight.date == secondDate }
            }.orEmpty(),
            secondReturn = selected?.secondReturnDate?.let { date ->
                selected.secondReturned.filter { flight -> flight.date == date }
            }.orEmpty()
        )
    }
}

@Composable
fun FlightSectionView(
    settings: AppSettings,
    title: String,
    flights: List<FlightResult>,
    currency: String,
    filter: FlightFilterState,
    mode: FlightSectionMode
) {
    // Airports where a flight changes planes: arrivals of every leg except the last one.
    fun layoverAirports(result: FlightResult): List<String> =
        result.legs.dropLast(1).mapNotNull { leg -> leg.to }

    fun passesFilter(result: FlightResult): Boolean {
        val airlines = result.legs.mapNotNull { it.airline }
        // A flight is rejected if any of its airlines is deselected. Flights whose legs have no
        // airline pass this check.
        if (airlines.any { it !in filter.selectedAirlines }) return false
        // all() is true on an empty list, so nonstop flights always pass the layover filter.
        return layoverAirports(result).all { it in filter.selectedLayoverAirports }
    }

    val airlineOptions = remember(flights) {
        flights.flatMap { flight -> flight.legs.mapNotNull { it.airline } }.toSortedSet().toList()
    }
    val layoverAirportOptions = remember(flights) {
        flights.flatMap { layoverAirports(it) }.toSortedSet().toList()
    }
    val hasLayovers = remember(flights) { flights.any { it.stops > 0 } }
    // Indices are taken before filtering and sorting, so onSelect reports positions in the
    // original flights list.
    val indexedFlights = remember(flights) { flights.withIndex().toList() }

    val filteredIndexed = indexedFlights
        .filter { passesFilter(it.value) }
        .let { list ->
            if (filter.sortMode == FlightSortMode.TIME) {
                // Sorts by the first leg's departure time of day. sortedBy is stable, so flights
                // with equal times keep their original order.
                list.sortedBy { FlightDateUtils.minutesOfDay(it.value.legs.firstOrNull()?.dep) }
            } else {
                list
            }
        }

    // Initializes the filter selection once per set of available options.
    remember(airlineOptions, layoverAirportOptions) {
        filter.setupIfNeeded(airlineOptions.toSet(), layoverAirportOptions.toSet())
        true
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = title,
            color = AppTheme.colors.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black
        )
        FlightFilterBar(settings, airlineOptions, layoverAirportOptions, hasLayovers, filter)
        Text(
            text = settings.t(
                "Найдено: ${filteredIndexed.size}",
                "Found: ${filteredIndexed.size}",
                "Atrasts: ${filteredIndexed.size}"
            ),
            color = AppTheme.colors.inkSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        if (filteredIndexed.isEmpty()) {
            Text(
                text = settings.t(
                    "Под эти фильтры ничего не найдено — попробуй их расширить.",
                    "Nothing found under these filters — try widening them.",
                    "Ar šiem filtriem nekas nav atrasts — mēģini tos paplašināt."
                ),
                modifier = Modifier.padding(vertical = 8.dp),
                color = AppTheme.colors.inkSecondary,
                fontSize = 13.sp
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                filteredIndexed.forEach { (index, result) ->
                    val cardMode = when (mode) {
                        is FlightSectionMode.Buy -> FlightCardMode.Buy
                        is FlightSectionMode.Select -> FlightCardMode.Select(
                            remember(mode, index) { { mode.onSelect(index) } }
                        )
                    }
                    FlightResultCard(settings, result, currency, cardMode)
                }
            }
        }
    }
}

private fun Flight.matchesAirlineFilter(airline: String): Boolean =
    airline == "All" || wrapLegs().any { it.airline == airline }

/**
 * Legs with a layover of zero or less are ignored. Returns null when no leg has a positive
 * layover.
 */
private fun Flight.maxLayoverMinutes(): Int? =
    wrapLegs().mapNotNull { leg -> leg.layoverMin.takeIf { it > 0 } }.maxOrNull()

/**
 * Exact, case-sensitive match, unlike the ignoreCase check in exactMatchWarning.
 */
private fun String?.priceBasisIsRound(): Boolean = this == "round trip"

private fun Flight.exactMatchWarning(state: FindState, requestedAirline: String): String? {
    // Evaluated on every call, even when an earlier branch returns.
    val error = errorCode(state)
    // Order matters because the first matching case wins. A round-trip price warning outranks an
    // airline mismatch, which outranks missing legs and the error-code cases.
    return when {
        isRoundTripResource || priceBasis.equals("round trip", ignoreCase = true) ->
            "Skyscanner marked this price as a round-trip price. Enable Return trip in Free trip to book the same asking fare."
        requestedAirline != "All" && !matchesAirlineFilter(requestedAirline) ->
            "No exact $requestedAirline price was returned. This is the closest found fare."
        legs.isEmpty() ->
            "Search this route exactly as shown. ProWebTools did not provide full segment details."
        error == InvalidInputCode || error == NotFound ->
            "Use the same dates, times, airports, return date, and passenger class from search."
        else ->
            "This is the closest found fare for this route."
    }
}
