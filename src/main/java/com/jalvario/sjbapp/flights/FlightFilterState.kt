/*
 * Holds Compose-observable flight filter and sort settings. Its setupIfNeeded method seeds the
 * selected airline and airport sets only once, so later calls leave the current selections
 * untouched.
 */
package com.jalvario.sjbapp.flights

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FlightFilterState {
    var selectedAirlines by mutableStateOf<Set<String>>(emptySet())
    var selectedAirports by mutableStateOf<Set<String>>(emptySet())
    var depTimeMin by mutableStateOf(0f)
    /**
     * Minutes in a day (24 * 60 = 1440), so the default 0..1440 window spans the whole day.
     */
    var depTimeMax by mutableStateOf(24 * 60f)
    var sortMode by mutableStateOf(FlightSortMode.PRICE)

    private var didInitialize = false

    fun setupIfNeeded(
        airlines: Set<String>,
        airports: Set<String>,
    ) {
        if (didInitialize) return

        didInitialize = true
        selectedAirlines = airlines
        selectedAirports = airports
    }
}
