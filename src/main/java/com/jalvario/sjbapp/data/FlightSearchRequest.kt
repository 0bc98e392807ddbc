/*
 * Holds the parameters of a flight search as an immutable value that kotlinx.serialization can
 * encode, with snake_case keys for the multiword fields.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only returnDate has a default, so it can be omitted; every other field must be supplied.
 */
@Serializable
data class FlightSearchRequest(
    val origin: String,
    val destination: String,
    val date: String,
    @SerialName("trip_type")
    val tripType: String,
    @SerialName("return_date")
    val returnDate: String? = null,
    val stops: String,
    val currency: String,
    val adults: Int,
    val children: Int,
    @SerialName("seat_class")
    val seatClass: String,
    @SerialName("with_baggage")
    val withBaggage: Boolean,
    @SerialName("min_layover")
    val minLayover: Int,
    @SerialName("max_layover")
    val maxLayover: Int,
    val lang: String
)
