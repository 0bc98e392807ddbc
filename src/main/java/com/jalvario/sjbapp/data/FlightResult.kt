package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One itinerary: its legs in order, the price in `currency`, total duration in minutes, and the
 * layover before each following leg in minutes.
 */
@Serializable
data class FlightResult(
    val legs: List<FlightLeg> = emptyList(),
    val price: Int = 0,
    val currency: String = "",
    val stops: Int = 0,
    val duration: Int = 0,
    @SerialName("layovers_min") val layoversMin: List<Int> = emptyList(),
    @SerialName("booking_url") val bookingUrl: String? = null,
)
