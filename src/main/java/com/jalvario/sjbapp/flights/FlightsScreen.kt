package com.jalvario.sjbapp.flights

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.jalvario.sjbapp.R
import com.jalvario.sjbapp.data.FlightSearchRequest
import com.jalvario.sjbapp.data.FlightSearchResponse
import com.jalvario.sjbapp.settings.AppSettings

import kotlinx.coroutines.launch

/**
 * Flight search screen: collects route, dates, trip type and currency, runs the search and shows
 * results below the form.
 */
@Composable
@SuppressLint("AutoboxingStateCreation")
fun FlightsScreen(
    navController: NavHostController,
    settings: AppSettings,
) {
    // Resource strings are read here, in composable scope, because the remember initialisers below
    // run outside it and cannot call stringResource.
    val tripTypeDefault = stringResource(R.string.trip_return)
    val currencyDefault = stringResource(R.string.currency_czk)
    val srcCzech = stringResource(R.string.src_czech_aero_official)
    val viewsEmptyDash = stringResource(R.string.views_empty_dash)
    val initFrom = stringResource(R.string.fs_from_init)
    val initTo = stringResource(R.string.fs_to_init)
    val initDepartDate = stringResource(R.string.fs_depart_date_init)
    val initReturnDate = stringResource(R.string.fs_return_date_init)
    // Form state uses rememberSaveable so typed values and choices survive configuration changes
    // and process recreation.
    val tripType = rememberSaveable { mutableStateOf(tripTypeDefault) }
    val currency = rememberSaveable { mutableStateOf(currencyDefault) }
    val from = rememberSaveable { mutableStateOf(initFrom) }
    val to = rememberSaveable { mutableStateOf(initTo) }
    val departDate = rememberSaveable { mutableStateOf(initDepartDate) }
    val returnDate = rememberSaveable { mutableStateOf(initReturnDate) }
    val isSearching = rememberSaveable { mutableStateOf(false) }
    val searchError = rememberSaveable { mutableStateOf("") }
    // Response and last request use plain remember, so they are lost on recreation while the form
    // fields are kept.
    val searchResponse = remember { mutableStateOf<FlightSearchResponse?>(null) }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val lastRequest = remember { mutableStateOf<FlightSearchRequest?>(null) }

    // Subtitle: one source shows its label, none falls back to the Czech source label, more shows
    // a count, e.g. 3 gives "3 " plus the suffix.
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
                AeroInputField(from.value, { from.value = it }, stringResource(R.string.fs_from_label), stringResource(R.string.fs_from_placeholder))
                AeroInputField(to.value, { to.value = it }, stringResource(R.string.fs_to_label), stringResource(R.string.fs_to_placeholder))
                AeroInputField(departDate.value, { departDate.value = it }, stringResource(R.string.fs_depart_label), stringResource(R.string.fs_depart_placeholder))
                // Return date is shown only while the selected trip type equals the return label;
                // a hidden field keeps its value and is still sent in the request.
                AnimatedVisibility(visible = tripType.value == stringResource(R.string.trip_return), enter = fadeIn(), exit = fadeOut()) {
                    AeroInputField(returnDate.value, { returnDate.value = it }, stringResource(R.string.fs_return_label), stringResource(R.string.fs_return_placeholder))
                }
            }

            AeroSegmentedControl(
                label = stringResource(R.string.flights_currency_label),
                options = listOf(stringResource(R.string.currency_czk), stringResource(R.string.currency_eur)),
                selected = currency.value
            ) { currency.value = it }

            AeroButton(
                text = stringResource(R.string.flights_search_btn),
                enabled = from.value.isNotBlank() && to.value.isNotBlank(),
                isLoading = isSearching.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The request is built from current field values at click time so later edits do
                // not alter a search already running.
                val req = FlightSearchRequest(
                    from = from.value, to = to.value,
                    departDate = departDate.value,
                    returnDate = returnDate.value,
                    tripType = tripType.value,
                    currency = currency.value
                )
                // Currency and trip type are captured alongside the request so runSearch receives
                // the values that were active when the search started.
                val curr = currency.value
                val trip = tripType.value
                lastRequest.value = req
                // Loading state is set and the old error cleared before launching, so the button
                // and warm-up banner react on the next frame.
                isSearching.value = true
                searchError.value = ""
                scope.launch {
                    runSearch(navController, settings, isSearching, searchError,
                        searchResponse, currency, tripType, lastRequest, req, curr, trip, force = true)
                }
            }

            AeroErrorBanner(searchError.value, onDismiss = { searchError.value = "" })

            // Warm-up banner shown while a search is running.
            AnimatedVisibility(visible = isSearching.value, enter = fadeIn(), exit = fadeOut()) {
                AeroWarmUpBanner(navController, settings, from.value, to.value, departDate.value)
            }

            // Results stay visible during a new search; they are replaced only when runSearch
            // writes a new response.
            AnimatedVisibility(visible = searchResponse.value != null, enter = fadeIn() + expandVertically(), exit = fadeOut()) {
                searchResponse.value?.let { response ->
                    FlightsResultsView(
                        response = response,
                        currency = currency.value,
                        tripType = tripType.value,
                        onWidenSearch = { toVal ->
                            scope.widenSearch(lastRequest, currency, tripType, navController, settings, isSearching, searchError, searchResponse, toVal)
                        },
                        viewModel = FlightsViewModel(navController = navController, initialSettings = settings)
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}
