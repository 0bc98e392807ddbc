/*
 * Serializable record of one chain leg: city, country, coordinates and an optional transport.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiChainLeg(
    val city: String,
    @SerialName("city_en") val cityEn: String? = null,
    val country: String,
    @SerialName("country_ru") val countryRu: String? = null,
    val lat: Double,
    val lon: Double,
    val transport: String? = null
)
