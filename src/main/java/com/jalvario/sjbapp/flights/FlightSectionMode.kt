/*
 * A section mode is either Buy or Select with an Int callback.
 */
package com.jalvario.sjbapp.flights

sealed class FlightSectionMode {
    object Buy : FlightSectionMode()

    data class Select(
        val onSelect: (Int) -> Unit,
    ) : FlightSectionMode()
}
