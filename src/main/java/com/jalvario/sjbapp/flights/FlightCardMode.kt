/*
 * A card mode is either Buy or Select with a click callback.
 */
package com.jalvario.sjbapp.flights

sealed class FlightCardMode {
    object Buy : FlightCardMode()

    data class Select(
        val onClick: () -> Unit,
    ) : FlightCardMode()
}
