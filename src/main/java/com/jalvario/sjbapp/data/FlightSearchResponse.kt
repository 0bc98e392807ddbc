/*
 * Models a decoded flight search reply: its trip type, outbound flights, and optional return
 * flights and search id.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing outbound key decodes to an empty list, while missing return_ or search_id keys decode
 * to null.
 */
@Serializable
data class FlightSearchResponse(
    @SerialName("trip_type") val tripType: String,
    val outbound: List<FlightResult> = emptyList(),
    @SerialName("return_") val returnFlights: List<FlightResult>? = null,
    @SerialName("search_id") val searchId: String? = null,
)
