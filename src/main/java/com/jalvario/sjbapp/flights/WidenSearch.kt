/*
 * Repeats the last search with a new stops value. It swaps the stored request first, so runSearch
 * drops the answer of any search still running, then resets the form's currency and trip type and
 * launches the new search.
 */
package com.jalvario.sjbapp.flights

import android.annotation.SuppressLint
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.jalvario.sjbapp.data.FlightSearchRequest
import com.jalvario.sjbapp.data.FlightSearchResponse
import com.jalvario.sjbapp.settings.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Repeats the last search with only the stops mode replaced by stops.
 */
@SuppressLint("AutoboxingStateCreation")
internal fun CoroutineScope.widenSearch(
    lastRequest: MutableState<FlightSearchRequest?>,
    currency: MutableState<String>,
    tripType: MutableState<String>,
    navController: NavHostController,
    settings: AppSettings,
    isSearching: MutableState<Boolean>,
    searchError: MutableState<String>,
    searchResponse: MutableState<FlightSearchResponse?>,
    stops: String
) {
    // Nothing happens if no search has run yet.
    val prev = lastRequest.value ?: return
    val req = prev.copy(stops = stops)
    // Replaced before launching, so the answer of an older search that is still running fails
    // runSearch's lastRequest check.
    lastRequest.value = req
    currency.value = req.currency
    tripType.value = req.tripType
    // Loading and error state are set at the start of runSearch, not here.
    launch {
        runSearch(navController, settings, isSearching, searchError, searchResponse,
                  currency, tripType, lastRequest, req, req.currency, req.tripType, force = true)
    }
}
