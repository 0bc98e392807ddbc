/*
 * Describes one flight leg decoded by kotlinx.serialization, with carrier, flight number,
 * aircraft, from/to airport details and the dep and arr strings. Each property has a null default,
 * so a JSON object missing any key still decodes, leaving that property null.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FlightLeg(
    val airline: String? = null,
    @SerialName("airline_name")  val airlineName:  String? = null,
    @SerialName("airline_logo")  val airlineLogo:  String? = null,
    @SerialName("flight_number") val flightNumber: String? = null,
    val aircraft: String? = null,
    val from: String? = null,
    @SerialName("from_name")  val fromName:    String? = null,
    @SerialName("from_city")  val fromCity:    String? = null,
    @SerialName("from_country") val fromCountry: String? = null,
    val to: String? = null,
    @SerialName("to_name")  val toName:    String? = null,
    @SerialName("to_city")  val toCity:    String? = null,
    @SerialName("to_country") val toCountry: String? = null,
    val dep: String? = null,
    val arr: String? = null
)
