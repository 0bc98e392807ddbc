/*
 * Serializable place match holding a city, a country and its latitude and longitude.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The city_en and country_ru keys are optional and become null when absent.
 */
@Serializable
data class ApiPlaceCandidate(
    val city: String,
    @SerialName("city_en")
    val cityEn: String? = null,
    val country: String,
    @SerialName("country_ru")
    val countryRu: String? = null,
    val lat: Double,
    val lon: Double
)
