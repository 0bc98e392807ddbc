/*
 * Builds the flight search screen and runs its searches. FlightsScreen wraps the context so that
 * its resources follow the language held in AppSettings, then provides that context to
 * FlightsForm, whose stringResource calls read the chosen language. FlightsForm holds the field
 * state. Its search button builds a FlightSearchRequest, stores it in lastRequest and launches
 * runSearch, and widening from the results goes through widenSearch. Both paths share lastRequest:
 * runSearch applies an answer, an error or the end of loading only while its own request is still
 * the one stored there.
 */
package com.jalvario.sjbapp.flights

import android.annotation.SuppressLint
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.jalvario.sjbapp.R
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.FlightSearchRequest
import com.jalvario.sjbapp.data.FlightSearchResponse
import com.jalvario.sjbapp.data.friendlyErrorMessage
import com.jalvario.sjbapp.settings.AppSettings

import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Flight search screen: collects route, dates, trip type and currency, runs the search and shows
 * results below the form. Its string resources follow the app's language (AppSettings), not the
 * device's.
 */
@Composable
fun FlightsScreen(
    navController: NavHostController,
    settings: AppSettings,
) {
    val context = LocalContext.current
    val language by settings.language.collectAsState()
    // Keyed on context and language, so the wrapper is rebuilt when the app language changes and
    // reused otherwise.
    val localized = remember(context, language) {
        // Copies the current configuration so density, orientation and the rest stay as they are
        // and only the locale is replaced.
        val config = Configuration(context.resources.configuration).apply { setLocale(Locale(language.code)) }
        val resources = context.createConfigurationContext(config).resources
        // Only getResources is overridden, so every other context call still goes to the original
        // context.
        object : ContextWrapper(context) {
            override fun getResources(): Resources = resources
        }
    }
    // Providing it as LocalContext makes every stringResource call inside FlightsForm resolve
    // against the localized resources.
    CompositionLocalProvider(LocalContext provides localized) { FlightsForm(navController, settings) }
}

@Composable
@SuppressLint("AutoboxingStateCreation")
private fun FlightsForm(
    navController: NavHostController,
    settings: AppSettings,
) {
    // The defaults are read in the current language, but rememberSaveable runs its initializers
    // only on first composition or restore, so a later language change does not replace values
    // already held.
    val tripTypeDefault = stringResource(R.string.trip_return)
    val currencyDefault = stringResource(R.string.currency_czk)
    val srcCzech = stringResource(R.string.src_czech_aero_official)
    val viewsEmptyDash = stringResource(R.string.views_empty_dash)
    val initFrom = stringResource(R.string.fs_from_init)
    val initTo = stringResource(R.string.fs_to_init)
    val initDepartDate = stringResource(R.string.fs_depart_date_init)
    val initReturnDate = stringResource(R.string.fs_return_date_init)
    // Trip type and currency are held as displayed strings, and those strings go into the request
    // as they are; round trip is detected by comparing against the trip_return string.
    val tripType = rememberSaveable { mutableStateOf(tripTypeDefault) }
    val currency = rememberSaveable { mutableStateOf(currencyDefault) }
    val from = rememberSaveable { mutableStateOf(initFrom) }
    val to = rememberSaveable { mutableStateOf(initTo) }
    val departDate = rememberSaveable { mutableStateOf(initDepartDate) }
    val returnDate = rememberSaveable { mutableStateOf(initReturnDate) }
    // The loading flag is not kept: a search cut off by a recreation is not running any more.
    val isSearching = remember { mutableStateOf(false) }
    // An empty string means no error; this survives recreation, unlike the response below.
    val searchError = rememberSaveable { mutableStateOf("") }
    val searchResponse = remember { mutableStateOf<FlightSearchResponse?>(null) }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // The request whose answer may still be shown; runSearch compares against it with equals to
    // drop answers from searches that were overtaken.
    val lastRequest = remember { mutableStateOf<FlightSearchRequest?>(null) }

    // The subtitle depends on the number of sources: none gives the src_czech_aero_official
    // string, one gives its label, and three gives "3 " followed by the airports_count_suffix
    // string. With the empty list below, it is the first case.
    val supportedText = run {
        val codes = aviasJourneySupportedSources
        when (codes.size) {
            1    -> sourceLabel(codes[0])
            0    -> srcCzech
            else -> "${codes.size} ${stringResource(R.string.airports_count_suffix)}"
        }
    }

    AeroSurfaceGlowContent {
        AeroTopBar(
            title = stringResource(R.string.flights_search_title),
            subtitle = supportedText
        )

        // Modifiers apply outer to inner, so the padding sits outside the scrolling area and size
        // changes of the form animate with a soft spring.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .animateContentSize(spring(stiffness = Spring.StiffnessMediumLow))
                .padding(16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            TripTypeSelector(tripType.value) { tripType.value = it }

            AeroCard {
                Text(viewsEmptyDash, color = MaterialTheme.colorScheme.primary)
                // Fields keep raw text; neither the codes nor the dates are checked before they
                // are sent.
                AeroInputField(from.value, { from.value = it }, stringResource(R.string.fs_from_label), stringResource(R.string.fs_from_placeholder))
                AeroInputField(to.value, { to.value = it }, stringResource(R.string.fs_to_label), stringResource(R.string.fs_to_placeholder))
                AeroInputField(departDate.value, { departDate.value = it }, stringResource(R.string.fs_depart_label), stringResource(R.string.fs_depart_placeholder))
                // The return date is hidden for other trip types, but req below still sends
                // returnDate.value whatever the trip type is.
                AnimatedVisibility(visible = tripType.value == stringResource(R.string.trip_return), enter = fadeIn(), exit = fadeOut()) {
                    AeroInputField(returnDate.value, { returnDate.value = it }, stringResource(R.string.fs_return_label), stringResource(R.string.fs_return_placeholder))
                }
            }

            AeroSegmentedControl(
                label = stringResource(R.string.flights_currency_label),
                options = listOf(stringResource(R.string.currency_czk), stringResource(R.string.currency_eur)),
                selected = currency.value
            ) { currency.value = it }

            // Enabled as soon as origin and destination are non-blank; the dates do not affect it.
            AeroButton(
                text = stringResource(R.string.flights_search_btn),
                enabled = from.value.isNotBlank() && to.value.isNotBlank(),
                isLoading = isSearching.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The request is built from current field values at click time so later edits do
                // not alter a search already running. A new search asks for direct flights first;
                // the results offer to widen the stops.
                val req = FlightSearchRequest(
                    origin = from.value, destination = to.value,
                    date = departDate.value,
                    returnDate = returnDate.value,
                    tripType = tripType.value,
                    currency = currency.value,
                    stops = "0", adults = 1, children = 0, seatClass = "economy", withBaggage = false,
                    minLayover = 60, maxLayover = 12 * 60, lang = settings.language.value.code
                )
                // Captured at click time and written back by runSearch when the answer arrives, so
                // the form matches the searched values.
                val curr = currency.value
                val trip = tripType.value
                // Stored before launching, so a search already running sees a different request
                // and drops its answer.
                lastRequest.value = req
                // Set here as well so the button shows loading in the same frame as the click,
                // before the coroutine starts.
                isSearching.value = true
                searchError.value = ""
                // The scope comes from rememberCoroutineScope and is cancelled when FlightsForm
                // leaves the composition.
                scope.launch {
                    runSearch(navController, settings, isSearching, searchError,
                        searchResponse, currency, tripType, lastRequest, req, curr, trip, force = true)
                }
            }

            AeroErrorBanner(searchError.value, onDismiss = { searchError.value = "" })

            // Warm-up banner shown while a search is running.
            AnimatedVisibility(visible = isSearching.value, enter = fadeIn(), exit = fadeOut()) {
                // Shows the live field values, which may differ from the running request if the
                // user kept typing.
                AeroWarmUpBanner(navController, settings, from.value, to.value, departDate.value)
            }

            AnimatedVisibility(visible = searchResponse.value != null, enter = fadeIn() + expandVertically(), exit = fadeOut()) {
                // The value is read from state, so let is used rather than a smart cast; exit
                // animations can still compose this content.
                searchResponse.value?.let { response ->
                    FlightsResultsView(
                        response = response,
                        currency = currency.value,
                        tripType = tripType.value,
                        currentStopsMode = lastRequest.value?.stops ?: "0",
                        onWidenSearch = { stops ->
                            scope.widenSearch(lastRequest, currency, tripType, navController, settings, isSearching, searchError, searchResponse, stops)
                        },
                        viewModel = FlightsViewModel(navController = navController, settings = settings)
                    )
                }
            }
            // Leaves room below the results so their end is not flush with the screen edge.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** Sources of the journey search beyond the default one; none are configured. */
internal val aviasJourneySupportedSources: List<String> = emptyList()

/** A source's label: its code. */
internal fun sourceLabel(code: String): String = code

/**
 * Runs [req] and shows its answer. A search started after it wins: an older answer or error is
 * dropped. The form is set back to the currency and trip type the shown results were searched
 * with.
 */
internal suspend fun runSearch(
    navController: NavHostController,
    settings: AppSettings,
    isSearching: MutableState<Boolean>,
    searchError: MutableState<String>,
    searchResponse: MutableState<FlightSearchResponse?>,
    currency: MutableState<String>,
    tripType: MutableState<String>,
    lastRequest: MutableState<FlightSearchRequest?>,
    req: FlightSearchRequest,
    curr: String,
    trip: String,
    force: Boolean,
) {
    // Set again here because widenSearch launches this without setting them itself.
    isSearching.value = true
    searchError.value = ""
    try {
        val response = ApiClient.service.searchFlights(req)
        // A different lastRequest means a newer search was started; this answer is dropped and
        // loading is left to the newer search.
        if (lastRequest.value != req) return
        searchResponse.value = response
        // Restores the selectors to what was searched. For example, if a search ran in CZK and the
        // user switched to EUR while waiting, the form goes back to CZK with the results.
        currency.value = curr
        tripType.value = trip
    } catch (e: Exception) {
        // Every Exception is caught, cancellation included, but it is shown only if this request
        // is still the current one.
        if (lastRequest.value == req) searchError.value = friendlyErrorMessage(e, settings)
    } finally {
        // Loading ends only for the current request, so the spinner stays while a newer search is
        // still running.
        if (lastRequest.value == req) isSearching.value = false
    }
}

/**
 * The one-way results, or the round trip when the trip type asks for it. They scroll on their
 * own, so they get one screen's height inside the form's scroll; a new response starts them anew.
 */
@Composable
fun FlightsResultsView(
    response: FlightSearchResponse,
    currency: String,
    tripType: String,
    currentStopsMode: String,
    onWidenSearch: (String) -> Unit,
    viewModel: FlightsViewModel,
) {
    // Round trip is chosen by comparing with the trip_return string in the current language.
    val roundTrip = tripType == stringResource(R.string.trip_return)
    // The results scroll on their own inside the form's verticalScroll, so they need a bounded
    // height. On a screen 800dp tall, the box is 800dp.
    Box(Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp)) {
        // A new response object resets the state held by the result screens below, such as scroll
        // position and selections.
        key(response) {
            if (roundTrip) {
                RoundTripFlightsScreen(viewModel.settings, response, currency, currentStopsMode, onWidenSearch, viewModel::back)
            } else {
                FlightResultsScreen(viewModel.settings, response, currency, currentStopsMode, onWidenSearch, viewModel::back)
            }
        }
    }
}
