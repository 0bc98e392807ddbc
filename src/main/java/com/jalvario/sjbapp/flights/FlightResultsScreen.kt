/*
 * Shows the results of a flight search: a top bar with a back action, then either an empty-state
 * panel that offers wider stops searches, or a filterable, sortable list of flight cards.
 * FlightResultsScreen keeps one FlightFilterState and passes it to FlightSectionView. That view
 * derives airline and layover-airport options from the flights, seeds the filter from them, and
 * rebuilds the visible list from the filter's current values on every composition. FlightFilterBar
 * and its helpers write back into that same state object by assigning new sets, slider values and
 * a sort mode. Each visible flight is drawn by FlightResultCard, which lays out its legs with
 * LegRow and LegStackRow, puts a LayoverPill after each leg that has a layover entry, and may end
 * with a Buy or Select button.
 */
package com.jalvario.sjbapp.flights

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvario.sjbapp.data.FlightLeg
import com.jalvario.sjbapp.data.FlightResult
import com.jalvario.sjbapp.data.FlightSearchResponse
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.FlightDateUtils
import com.jalvario.sjbapp.ui.common.PillToggle
import com.jalvario.sjbapp.ui.common.openExternally
import com.jalvario.sjbapp.ui.theme.AppTheme
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlightResultsScreen(
    settings: AppSettings,
    response: FlightSearchResponse,
    currency: String,
    currentStopsMode: String,
    onWidenStops: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Remembered for as long as this screen stays in composition, and shared by the filter bar and
    // the list, so filter choices survive recomposition but not leaving composition.
    val outboundFilter = remember { FlightFilterState() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(settings.t("Результаты", "Results", "Rezultāti")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = settings.t("Назад", "Back", "Atpakaļ"),
                        )
                    }
                },
            )
        },
        containerColor = AppTheme.colors.bgPaper,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty outbound list means the search itself returned nothing, which leads to the
            // stops-widening panel. A non-empty list that the filters narrow to nothing is handled
            // inside FlightSectionView with its own message.
            if (response.outbound.isEmpty()) {
                EmptyFlightResultsView(
                    settings = settings,
                    currentStopsMode = currentStopsMode,
                    onWidenStops = onWidenStops,
                )
            } else {
                // Buy mode gives each card a booking button rather than a select callback.
                FlightSectionView(
                    settings = settings,
                    title = settings.t("Билеты", "Flights", "Biļetes"),
                    flights = response.outbound,
                    currency = currency,
                    filter = outboundFilter,
                    mode = FlightSectionMode.Buy,
                )
            }
        }
    }
}

// Stops modes: "0" is direct flights only, "1" is exactly one stop; anything else is unrestricted.
@Composable
fun EmptyFlightResultsView(
        settings: AppSettings,
        currentStopsMode: String,
        onWidenStops: ((String) -> Unit)?
) {
    // Only the exact strings "0" and "1" get their own titles; any other mode, including "2",
    // falls through to the generic message.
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
    // For the two strict modes the subtitle points at the date or the data source, and buttons
    // below offer wider searches. In any other mode no buttons appear, so the subtitle itself
    // suggests changing the layover time or date.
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
        // A null callback hides the whole button area; FlightResultsScreen always passes a
        // non-null one.
        if (onWidenStops != null) {
            Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                // Each button offers a strictly looser mode: from "0" both "1" and "2" are
                // offered, from "1" only "2". For any other mode this column stays empty.
                if (currentStopsMode == "0") {
                    // Each click lambda is remembered with onWidenStops as key, so it stays the
                    // same instance across recompositions while the callback is unchanged.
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

// Click handlers for the "widen stops" choices on the empty results view.

private fun emptyViewWidenOneStop(onWidenStops: (String) -> Unit) = onWidenStops("1")

private fun emptyViewWidenTwoPlusStopsOuter(onWidenStops: (String) -> Unit) = onWidenStops("2plus")

private fun emptyViewWidenTwoPlusStopsInner(onWidenStops: (String) -> Unit) = onWidenStops("2plus")

@Composable
private fun WidenButton(label: String, onClick: () -> Unit) {
    // The background is drawn before clickable, and the vertical padding comes after it, so the
    // whole padded pill area responds to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.accentRust, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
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

    // A flight passes only if every one of its airlines is selected, its first departure's minute
    // of day lies inside the inclusive slider range, and every layover airport is selected.
    // Example: a two-leg flight on airlines A and B with a layover at C passes only when A, B and
    // C are all selected. A flight with no legs has no airlines or layovers, so only the time
    // check applies.
    fun passesFilter(result: FlightResult): Boolean {
        val airlines = result.legs.mapNotNull { it.airline }
        if (airlines.any { it !in filter.selectedAirlines }) return false
        val depTime = FlightDateUtils.minutesOfDay(result.legs.firstOrNull()?.dep)
        if (depTime < filter.depTimeMin || depTime > filter.depTimeMax) return false
        return layoverAirports(result).all { it in filter.selectedAirports }
    }

    // Distinct airline names from every leg of every flight, in natural string order. Recomputed
    // only when a different flights list is passed in.
    val airlineOptions = remember(flights) {
        flights.flatMap { flight -> flight.legs.mapNotNull { it.airline } }.toSortedSet().toList()
    }
    // Layover airports across all flights, deduplicated and ordered the same way; legs with a null
    // destination add nothing.
    val layoverAirportOptions = remember(flights) {
        flights.flatMap { layoverAirports(it) }.toSortedSet().toList()
    }
    // Decides whether the airport filter group can appear at all. It reads each flight's stops
    // field rather than counting legs.
    val hasLayovers = remember(flights) { flights.any { it.stops > 0 } }
    // Pairs each flight with its position in the incoming list, so Select mode can report that
    // position even after filtering and sorting change what is shown.
    val indexedFlights = remember(flights) { flights.withIndex().toList() }

    // Not remembered: it is rebuilt on each composition from the filter's current selection, time
    // range and sort mode.
    val filteredIndexed = indexedFlights
        .filter { passesFilter(it.value) }
        .let { list ->
            if (filter.sortMode == FlightSortMode.TIME) {
                // sortedBy is stable, so flights leaving at the same minute keep their incoming
                // order. In any other sort mode the list keeps the order it arrived in, with no
                // sorting here.
                list.sortedBy { FlightDateUtils.minutesOfDay(it.value.legs.firstOrNull()?.dep) }
            } else {
                list
            }
        }

    // Initializes the filter selection once per set of available options.
    remember(airlineOptions, layoverAirportOptions) {
        // This runs during composition whenever either option list changes; the true result exists
        // only so remember has a value to hold. The filtered list above was built earlier in this
        // same pass, from the selection as it stood before this call.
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
        // hasLayovers is passed as showAirports, so the layover-airport group is hidden when no
        // flight has stops.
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
                // Destructuring the IndexedValue makes index the flight's position in the
                // unfiltered list, not in the visible one. The remember inside the loop is keyed
                // by mode and index, so each card's select lambda is reused while both stay the
                // same.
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

// Airports where the flight changes planes: every leg's origin except the first
// and every leg's destination except the last.
private fun FlightResult.layoverAirports(): Set<String> {
    val result = mutableSetOf<String>()

    legs.forEachIndexed { index, leg ->
        if (index > 0) {
            leg.from?.let { result += it }
        }

        if (index < legs.lastIndex) {
            leg.to?.let { result += it }
        }
    }

    return result
}

private fun FlightResult.passesFilter(filter: FlightFilterState): Boolean {
    val airlines = legs.mapNotNull { it.airline }.toSet()

    val airlineMatches = filter.selectedAirlines.isEmpty() || airlines.any { it in filter.selectedAirlines }

    val layovers = layoverAirports()

    val airportMatches = layovers.isEmpty() || layovers.any { it in filter.selectedAirports }

    val depTime = FlightDateUtils.minutesOfDay(legs.firstOrNull()?.dep)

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
        // With fewer than two airlines there is nothing to choose between, so the group is hidden.
        // The selected set still takes part in filtering.
        if (airlines.size > 1) {
            FilterGroup(
                title = settings.t("Авиакомпании", "Airlines", "Aviokompānijas"),
            ) {
                ChipsRow(
                    values = airlines,
                    selected = filter.selectedAirlines,
                    onToggle = remember(filter) { { value, selected -> toggleAirline(filter, value, selected) } },
                )
            }
        }

        // Shown only when some flight has stops and at least one layover airport was collected.
        if (showAirports && airports.isNotEmpty()) {
            FilterGroup(
                title = settings.t("Аэропорты пересадки", "Layover airports", "Pārsēšanās lidostas"),
            ) {
                AirportChips(airports, filter)
            }
        }

        // The trailing text shows the current range as clock times; for example, 360 and 1080
        // minutes give "06:00 — 18:00".
        FilterGroup(
            title = settings.t("Время вылета", "Departure time", "Izlidošanas laiks"),
            trailing = "${clock(filter.depTimeMin)} — ${clock(filter.depTimeMax)}",
        ) {
            TimeFilterSection(filter, settings)
        }

        FilterGroup(
            title = settings.t("Сортировка", "Sort", "Kārtošana"),
        ) {
            FlightFilterSortToggle(filter, settings)
        }
    }
}

// === Filter bar ===

internal fun toggleAirline(filter: FlightFilterState, value: String, selected: Boolean) {
    // selected is the chip's state before the tap, so a selected chip's value is removed and an
    // unselected one is added. A new set is assigned each time rather than changing the old one in
    // place.
    filter.selectedAirlines = if (selected) filter.selectedAirlines - value else filter.selectedAirlines + value
}

@Composable
internal fun AirportChips(airports: List<String>, filter: FlightFilterState) {
    // Same add-or-remove rule as toggleAirline, applied to the layover-airport selection.
    ChipsRow(airports, filter.selectedAirports) { value, selected ->
        filter.selectedAirports = if (selected) filter.selectedAirports - value else filter.selectedAirports + value
    }
}

@Composable
internal fun TimeFilterSection(filter: FlightFilterState, settings: AppSettings) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Both sliders work in minutes of the day, 0 to 1440. Moving the lower bound past the
        // upper one drags the upper along, so min never exceeds max. With max at 600, dragging min
        // to 700 sets both to 700.
        Slider(
            value = filter.depTimeMin,
            onValueChange = { newMin ->
                filter.depTimeMin = newMin
                if (newMin > filter.depTimeMax) filter.depTimeMax = newMin
            },
            valueRange = 0f..1440f
        )
        // The mirror rule for the upper bound: dragging max below min pulls min down with it.
        Slider(
            value = filter.depTimeMax,
            onValueChange = { newMax ->
                filter.depTimeMax = newMax
                if (newMax < filter.depTimeMin) filter.depTimeMin = newMax
            },
            valueRange = 0f..1440f
        )
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            // Five hour labels spread edge to edge with SpaceBetween. They are text only and are
            // not tied to the slider values.
            listOf(0, 6, 12, 18, 24).forEach {
                Text(it.toString() + settings.t("ч", "h", "st"), fontSize = 9.5.sp, color = AppTheme.colors.inkSecondary)
            }
        }
    }
}

// Sort toggle shown in the flight filter bar.
@Composable
fun FlightFilterSortToggle(filter: FlightFilterState, settings: AppSettings) {
    // Pairs of sort mode and translated label, in display order. The toggle writes the chosen mode
    // straight into the filter, and FlightSectionView reads it when it builds the visible list.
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
        selection = filter.sortMode,
        options = options,
        onSelect = { filter.sortMode = it },
    )
}

/** Formats a number of minutes as an "HH:MM" clock string. */
private fun clock(minutes: Float): String {
    // Fractions are cut off, not rounded: 605.7 becomes 605 and prints as "10:05", and the slider
    // maximum of 1440 prints as "24:00".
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
            // Locale.ROOT keeps the uppercasing independent of the device locale.
            Text(
                text = title.uppercase(Locale.ROOT),
                color = AppTheme.colors.inkSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer pushes the trailing text to the right edge of the row. Without a
            // trailing value, it just fills the space.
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

// Horizontally scrolling row of selectable filter chips; tapping a chip reports its value
// together with whether it was selected before the tap.
@Composable
private fun ChipsRow(values: List<String>, selected: Set<String>, onToggle: (String, Boolean) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // isActive is captured for each chip during composition and handed to onToggle, which is
        // how callers know whether to add or remove the value.
        values.forEach { value ->
            val isActive = selected.contains(value)
            // The clip comes after the background and before clickable, so the press ripple is cut
            // to the rounded chip shape.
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

@Composable
fun FlightResultCard(
    settings: AppSettings,
    flight: FlightResult,
    currency: String,
    mode: FlightCardMode? = FlightCardMode.Buy,
    showActionButton: Boolean = true,
) {
    // Both values come from the same language flow. isEn is handed to each LegRow, and langCode
    // drives the duration label.
    val isEn = settings.language.collectAsState().value.code == "en"
    val langCode = settings.language.collectAsState().value.code
    val context = LocalContext.current
    val firstLeg = flight.legs.firstOrNull()
    // The date part of the first departure is the reference that every leg's day badges count
    // from. When the flight has no legs, null is passed on.
    val journeyStartDateOnly = FlightDateUtils.dateOnlyIso(firstLeg?.dep)
    Column(
        modifier = Modifier.fillMaxWidth().background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // A currency set on the flight itself wins; the screen-wide currency is used only when
            // the flight's own is empty.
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
            // Draws the legs in order. The pill after leg i shows the layover length from
            // layoversMin[i].
            flight.legs.forEachIndexed { index, leg ->
                val isLast = index == flight.legs.lastIndex
                val next = flight.legs.getOrNull(index + 1)
                // Flags a layover where the next leg leaves from a different airport than this one
                // lands at. The arrival is then shown in warning colours, and the pill gets an
                // airport-change note. Codes are compared with !=, so a null on only one side also
                // counts as a change.
                val layoverAirportChange = !isLast && next != null && next.from != leg.to
                LegRow(
                    settings = settings,
                    leg = leg,
                    isLast = isLast,
                    depDayBadge = dayShiftBadge(journeyStartDateOnly, settings, leg.dep),
                    arrDayBadge = dayShiftBadge(journeyStartDateOnly, settings, leg.arr),
                    showArrivalWarning = layoverAirportChange,
                    isEn = isEn,
                )
                // A Spacer has no content, so its bottom padding sets its height: 8dp between legs
                // and none after the last leg.
                Spacer(Modifier.padding(bottom = if (isLast) 0.dp else 8.dp))
                // The bounds check allows layoversMin to be shorter than the number of legs; an
                // index without an entry draws no pill.
                if (index < flight.layoversMin.size) {
                    LayoverPill(settings, flight.layoversMin[index], layoverAirportChange, Modifier.padding(start = 22.dp, bottom = 10.dp))
                }
            }
        }

        if (showActionButton) {
            // Buy shows a button only when a booking URL exists, Select always shows one wired to
            // the caller's callback, and a null mode shows none.
            when (mode) {
            is FlightCardMode.Buy -> {
                if (!flight.bookingUrl.isNullOrEmpty()) {
                    BuyButton(
                        settings.t("Купить", "Buy", "Pirkt"),
                        onClick = { openBooking(context, flight) },
                    )
                }
            }

            is FlightCardMode.Select -> {
                BuyButton(
                    settings.t("Выбрать", "Select", "Izvēlēties"),
                    onClick = mode.onClick,
                    )
                }

            null -> Unit
            }
        }
    }
}

/**
 * Picks the label from the stops count: 0 is direct, 1 uses the singular, and every other value
 * uses the plural form with the number.
 */
private fun stopsLabel(flight: FlightResult, settings: AppSettings): String = when (flight.stops) {
    0 -> settings.t("Прямой", "Direct", "Tiešais")
    1 -> settings.t("1 пересадка", "1 stop", "1 pārsēšanās")
    else -> settings.t("${flight.stops} пересадки", "${flight.stops} stops", "${flight.stops} pārsēšanās")
}

/** Badge like "+1 день" / "+1 day" giving how many days after the journey start a date falls
 *  (overnight / next-day arrival). `null` when the date can't be parsed or the day difference
 *  can't be known. */
private fun dayShiftBadge(
    journeyStartDateOnly: String?,
    settings: AppSettings,
    raw: String?,
): String? {
    // If either helper gives null, no badge is drawn for this time.
    val date = FlightDateUtils.dateOnlyIso(raw) ?: return null
    val diff = FlightDateUtils.daysBetween(journeyStartDateOnly, date) ?: return null
    // Only a difference of exactly 1 uses the full word; any other difference uses the short form,
    // so 2 gives "+2 d" in English.
    val unit = if (diff == 1)
        settings.t("день", "day", "diena")
    else
        settings.t("д.", "d", "d.")
    return "+$diff $unit"
}

fun openBooking(context: Context, flight: FlightResult) {
    // Passes the flight's booking URL to openExternally. FlightResultCard calls this only after
    // checking that the URL is not null or empty.
    openExternally(context, flight.bookingUrl)
}

@Composable
private fun BuyButton(label: String, onClick: () -> Unit) {
    // The top padding comes before the background, so it adds a gap above the pill that is neither
    // coloured nor clickable.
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

// Draws one flight leg: its departure and arrival stacks, the timeline dot and rule,
// and the airline logo line.
@Composable
private fun LegRow(
    settings: AppSettings,
    leg: FlightLeg,
    isLast: Boolean,
    depDayBadge: String?,
    arrDayBadge: String?,
    showArrivalWarning: Boolean,
    isEn: Boolean,
) {
    val langCode = settings.language.collectAsState().value.code
    // Built once per leg object: the airline, or "?" when it is missing or empty, then the flight
    // number only if present, then the aircraft after a dot. Airline XY, number 123 and aircraft
    // A320 give "XY 123 · A320"; without a number the result is "XY · A320".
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
            // The connecting rule takes the height left in the timeline column between the two
            // dots.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .weight(1f)
                    .background(AppTheme.colors.ruleStrong),
            )
            // The end dot is a larger filled dot on the final leg. On the other legs it is a
            // hollow ring, with paper fill and an accent border, marking a stop rather than the
            // destination.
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
            // The departure line takes its date from the date part of dep, formatted for the
            // current language code.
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
                // The fixed 18dp size reserves the logo slot whether or not an image loads, which
                // keeps the text beside it in place.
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

            // The arrival line carries the airport-change warning that FlightResultCard works out
            // from the next leg's origin.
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

private fun airportLabel(
    code: String?,
    name: String?,
    city: String?,
    country: String?,
): String {
    // Falls back step by step: "?" for a missing code, the code alone when there is no name, and
    // city and country added only when non-empty. Code ABC, name Central, an empty city and
    // country X give "ABC — Central, X".
    val iata = code ?: "?"
    if (name.isNullOrEmpty()) return iata
    val place = listOfNotNull(
        city?.ifEmpty { null },
        country?.ifEmpty { null },
    ).joinToString(", ")
    return if (place.isEmpty()) "$iata — $name" else "$iata — $name, $place"
}

// Draws one leg row: the time, date, optional day badge, place and an optional warning label.

@Composable
private fun LegStackRow(
    time: String,
    date: String,
    dayBadge: String?,
    place: String,
    warning: Boolean = false,
    warningLabel: String = "",
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A fixed 68dp width for time and date keeps the place text aligned between departure and
        // arrival rows and across legs.
        Column(
            Modifier.width(68.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(time, color = AppTheme.colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                if (dayBadge != null) {
                    Text(dayBadge, color = AppTheme.colors.accentRust, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
            Text(date, color = AppTheme.colors.inkSecondary, fontSize = 10.5.sp, maxLines = 1)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                place,
                color = if (warning) AppTheme.colors.accentRust else AppTheme.colors.ink,
                fontSize = 12.5.sp,
                fontWeight = if (warning) FontWeight.SemiBold else FontWeight.Normal,
            )
            // A warning both recolours the place and adds the label beneath it; when warning is
            // false, the label is not shown.
            if (warning) Text(warningLabel, color = AppTheme.colors.accentRust, fontSize = 10.5.sp)
        }
    }
}

// Small rounded label that shows the length of a stop and whether it needs an airport change.
@Composable
private fun LayoverPill(settings: AppSettings, minutes: Int, airportChange: Boolean, modifier: Modifier = Modifier) {
    // Arguments go Russian, English, Latvian, matching the text of each string. Latvian uses a
    // language-code overload, while the Russian and English labels pass a Boolean.
    val prefix = settings.t(
        "Пересадка ${FlightDateUtils.hoursMinutesLabel(minutes, false)}",
        "Layover ${FlightDateUtils.hoursMinutesLabel(minutes, true)}",
        "Pārsēšanās ${FlightDateUtils.hoursMinutesLabel(minutes, "lv")}",
    )
    // The airport-change suffix is added to the translated prefix, so one flag from
    // FlightResultCard drives both this note and the arrival warning in LegRow.
    val label = if (airportChange) {
        prefix + settings.t(" · смена аэропорта", " · airport change", " · lidostas maiņa")
    } else prefix
    Box(
        modifier = modifier
            .background(Color(0xFFFDE9DF), RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(label, color = AppTheme.colors.accentRust, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    }
}
