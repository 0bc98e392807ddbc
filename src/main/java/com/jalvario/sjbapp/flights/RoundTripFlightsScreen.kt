/*
 * Runs a two-step round-trip picker. The outbound list shows until a flight is picked. After that,
 * a recap of the pick and the return list take its place. When a booking answer arrives, a
 * confirmation card replaces both. Each recomposition picks the view from remembered state:
 * combineResult first, then the outbound index and flight, else the outbound list. Picking a
 * return launches a coroutine, and its job is kept so that changing the outbound can cancel it.
 * `combine` sends the search id and both list indices through ApiClient. It writes the answer, an
 * error message or the busy flag into the MutableState holders it is given, and the screen reads
 * them back on recomposition.
 */
package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.CombineBookingRequest
import com.jalvario.sjbapp.data.CombineBookingResponse
import com.jalvario.sjbapp.data.FlightResult
import com.jalvario.sjbapp.data.FlightSearchResponse
import com.jalvario.sjbapp.data.friendlyErrorMessage
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.openExternally
import com.jalvario.sjbapp.ui.theme.AppTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Round-trip results: pick an outbound flight, then a return flight; the pair
// is then combined into one booking and shown on a confirmation card.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoundTripFlightsScreen(
    settings: AppSettings,
    response: FlightSearchResponse,
    currency: String,
    currentStopsMode: String,
    onWidenStops: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The index and the flight are kept apart: the index goes to the backend, while the flight
    // object feeds the recap and confirmation cards. The raw holder is kept next to the delegate
    // so it can be handed to the booking coroutine, which reads it outside composition.
    val outboundIndexState = remember { mutableStateOf<Int?>(null) }
    var outboundIndex by outboundIndexState
    var outboundFlight by remember { mutableStateOf<FlightResult?>(null) }
    var returnFlight by remember { mutableStateOf<FlightResult?>(null) }
    // Like the index holder, the holders for the busy flag, the error text and the booking answer
    // are passed as objects to the launched booking call, so its writes trigger recomposition
    // here.
    val isCombiningState = remember { mutableStateOf(false) }
    var isCombining by isCombiningState
    val combineErrorState = remember { mutableStateOf<String?>(null) }
    var combineError by combineErrorState
    val combineResultState = remember { mutableStateOf<CombineBookingResponse?>(null) }
    var combineResult by combineResultState
    // Each list has its own filter, remembered at screen level, so outbound filters survive a trip
    // to the return list and back.
    val outboundFilter = remember { FlightFilterState() }
    val returnFilter = remember { FlightFilterState() }
    // This scope is tied to the screen, so leaving it cancels any booking still running.
    val scope = rememberCoroutineScope()
    // The booking on its way, cancelled when the outbound is changed so its answer books nothing.
    val combineJob = remember { mutableStateOf<Job?>(null) }
    // A missing return list counts as empty, which leads to the empty-results view and its offer
    // to widen stops.
    val returnFlights = response.returnFlights ?: emptyList()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(settings.t("Результаты", "Results", "Rezultāti")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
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
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The value is read once into a local so the null check can smart-cast, which a
            // delegated property does not allow.
            val combined = combineResult
            if (combined != null) {
                // Choosing a different return clears the answer, the error and the return flight
                // but keeps both outbound values, so the next recomposition lands in the
                // recap-and-return branch.
                ConfirmationCard(
                    settings = settings,
                    result = combined,
                    outboundFlight = outboundFlight,
                    returnFlight = returnFlight,
                    onChooseDifferentReturn = {
                        combineResult = null
                        combineError = null
                        returnFlight = null
                    },
                )
            } else if (outboundIndex != null && outboundFlight != null) {
                // Changing the outbound cancels any booking in flight before clearing the picks,
                // so a late answer cannot book the old pair. combineResult is left alone because
                // this branch only renders while it is null.
                SelectedOutboundRecap(
                    settings = settings,
                    flight = outboundFlight!!,
                    currency = currency,
                    onChange = {
                        combineJob.value?.cancel()
                        outboundIndex = null
                        outboundFlight = null
                        returnFlight = null
                        combineError = null
                    },
                )
                // While a booking runs, the spinner replaces both the error and the return list,
                // so no second return can be picked until it ends.
                if (isCombining) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // A failed booking's message sits above the return list, so the user can retry
                    // by picking a return again.
                    combineError?.let { err ->
                        Text(
                            text = err,
                            color = Color.Red,
                            fontSize = 12.5.sp,
                        )
                    }
                    // With no return flights, the only ways on are widening stops or changing the
                    // outbound.
                    if (returnFlights.isEmpty()) {
                        EmptyFlightResultsView(settings, currentStopsMode, onWidenStops)
                    } else {
                        // returnFlight is set before the launch so the confirmation card has it
                        // when the answer lands. If the booking fails, returnFlight stays set
                        // while the list shows again.
                        FlightSectionView(
                            settings = settings,
                            title = settings.t("Обратно", "Return", "Atpakaļ"),
                            flights = returnFlights,
                            currency = currency,
                            filter = returnFilter,
                            mode = FlightSectionMode.Select { returnIndex ->
                                returnFlight = returnFlights[returnIndex]
                                // The index passed is the position in the unfiltered returnFlights
                                // list, matching what the backend stored for this searchId;
                                // outboundIndex is set, as this branch only renders when it is
                                // non-null.
                                combineJob.value = scope.launch { combineSelectedFlights(returnIndex, outboundIndexState, response, settings, isCombiningState, combineResultState, combineErrorState) }
                            },
                        )
                    }
                }
            } else {
                // Nothing picked yet: show the outbound flights.
                if (response.outbound.isEmpty()) {
                    // The same empty view serves both steps, with the stops mode passed through so
                    // it can offer a wider search.
                    EmptyFlightResultsView(settings, currentStopsMode, onWidenStops)
                } else {
                    FlightSectionView(
                        settings = settings,
                        title = settings.t("Туда", "Outbound", "Turp"),
                        flights = response.outbound,
                        currency = currency,
                        filter = outboundFilter,
                        mode = FlightSectionMode.Select { index ->
                            outboundIndex = index
                            // Index and flight both come from the unfiltered outbound list. Once
                            // both are set, the next recomposition switches to the
                            // recap-and-return branch.
                            outboundFlight = response.outbound[index]
                        },
                    )
                }
            }
        }
    }
}

/// Combined booking: both leg cards, the price breakdown, the Buy button
/// (opens the booking URL) and a link to pick a different return flight.
@Composable
private fun ConfirmationCard(
    settings: AppSettings,
    result: CombineBookingResponse,
    outboundFlight: FlightResult?,
    returnFlight: FlightResult?,
    onChooseDifferentReturn: () -> Unit,
) {
    // The context is captured during composition because the Buy click lambda runs outside it.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = settings.t("Билет готов", "Ticket ready", "Biļete gatava"),
            color = AppTheme.colors.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
        )

        // Each leg card is drawn only when its flight is known, while the price rows below come
        // from the booking answer and show either way.
        if (outboundFlight != null) {
            SectionLabel(settings.t("Туда", "Outbound", "Turp"))
            FlightResultCard(settings, outboundFlight, result.currency, null, false)
        }
        if (returnFlight != null) {
            SectionLabel(settings.t("Обратно", "Return", "Atpakaļ"))
            FlightResultCard(settings, returnFlight, result.currency, null, false)
        }

        // Prices come from the booking answer, not the picked flight cards. Total is the answer's
        // totalPrice field, not a sum worked out here.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PriceRow(
                label = settings.t("Туда", "Outbound", "Turp"),
                price = result.outboundPrice,
                currency = result.currency,
            )
            PriceRow(
                label = settings.t("Обратно", "Return", "Atpakaļ"),
                price = result.returnPrice,
                currency = result.currency,
            )
            Divider(color = AppTheme.colors.rule)
            PriceRow(
                label = settings.t("Итого", "Total", "Kopā"),
                price = result.totalPrice,
                currency = result.currency,
                emphasized = true,
            )
        }

        // The 999.dp radius is clamped to half the height, so the button ends are fully round.
        // clickable sits before the inner padding, so the whole padded pill takes taps and passes
        // result.url to openExternally.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .background(AppTheme.colors.accentRust, RoundedCornerShape(999.dp))
                .clickable { openExternally(context, result.url) }
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = settings.t("Купить", "Buy", "Pirkt"),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // This link lets the user pick another return while keeping the outbound choice.
        Text(
            text = settings.t(
                "Выбрать другой рейс обратно",
                "Choose a different return flight",
                "Izvēlēties citu atpakaļceļa reisu",
            ),
            modifier = Modifier.clickable(onClick = onChooseDifferentReturn),
            color = AppTheme.colors.accentRust,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/// Recap card shown once an outbound flight is picked, with a link to change it.
@Composable
private fun SelectedOutboundRecap(
    settings: AppSettings,
    flight: FlightResult,
    currency: String,
    onChange: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the text column take the spare width, so the Change link keeps its
        // natural size at the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = settings.t("Туда выбрано", "Outbound selected", "Turp izvēlēts").uppercase(),
                color = AppTheme.colors.inkSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Each end of the route falls back from city name to code to "?". The start comes from
            // the first leg and the end from the last, so a two-leg flight shows its overall
            // origin and destination. The currency falls back to the screen's currency when the
            // flight's own is empty: a flight with price 120 and empty currency shows "120 EUR" if
            // the screen passes EUR.
            val leg = flight.legs.firstOrNull()
            Text(
                text = "${leg?.fromCity ?: leg?.from ?: "?"} → ${flight.legs.lastOrNull()?.toCity ?: flight.legs.lastOrNull()?.to ?: "?"} · ${flight.price} ${flight.currency.ifEmpty { currency }}",
                color = AppTheme.colors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            text = settings.t("Изменить", "Change", "Mainīt"),
            modifier = Modifier.clickable(onClick = onChange),
            color = AppTheme.colors.accentRust,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Renders a small upper-cased caption above each leg card on the confirmation card.
 */
@Composable
private fun SectionLabel(title: String) {
    Text(
        text = title.uppercase(),
        color = AppTheme.colors.inkSecondary,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The emphasized row, used for Total, gets a larger, darker label and an accent-coloured amount.
 * The other rows stay small and grey.
 */
@Composable
private fun PriceRow(
    label: String,
    price: Int,
    currency: String,
    emphasized: Boolean = false,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            color = if (emphasized) AppTheme.colors.ink else AppTheme.colors.inkSecondary,
            fontSize = if (emphasized) 15.sp else 13.sp,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
        )
        // The weighted spacer pushes the amount to the right edge whatever the label length.
        Spacer(Modifier.weight(1f))
        Text(
            text = "$price $currency",
            color = if (emphasized) AppTheme.colors.accentRust else AppTheme.colors.ink,
            fontSize = if (emphasized) 16.sp else 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Books the chosen outbound/return pair; failures end up in combineError.
internal suspend fun combine(
    response: FlightSearchResponse,
    settings: AppSettings,
    combineError: MutableState<String?>,
    isCombining: MutableState<Boolean>,
    combineResult: MutableState<CombineBookingResponse?>,
    outboundIndex: Int,
    returnIndex: Int,
) {
    // The request is built around searchId, so a null one stops here with a message and no network
    // call. The busy flag is never raised on this path.
    val searchId = response.searchId
    if (searchId == null) {
        combineError.value = settings.t(
            "Результаты поиска устарели — вернись назад и запусти поиск заново",
            "Search results are stale — go back and search again",
            "Meklēšanas rezultāti ir novecojuši — atgriezies un sāc meklēšanu no jauna",
        )
        return
    }
    // Clearing the earlier error first means a successful retry leaves no stale message behind.
    combineError.value = null
    isCombining.value = true
    try {
        // The indices are positions in the search response's lists, and the language code is
        // whichever one settings holds at the moment of the call.
        combineResult.value = ApiClient.service.combineBooking(
            CombineBookingRequest(
                searchId,
                outboundIndex,
                returnIndex,
                settings.language.value.code,
            ),
        )
    } catch (e: Exception) {
        // Any exception, including network and decoding failures, becomes a readable message;
        // combineResult keeps its previous value, which is null here, so the screen stays on
        // return selection. A booking cancelled by a change of the outbound shows no message.
        if (e !is CancellationException) combineError.value = friendlyErrorMessage(e, settings)
    } finally {
        // This sits in finally so the spinner also ends after a failure or a cancellation, letting
        // the return list show again.
        isCombining.value = false
    }
}
