/*
 * Models an airport as a required code plus an optional name, city and country, each with a
 * Russian variant.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null, but a missing code makes decoding fail.
 */
@Serializable
data class ApiAirport(
    val code: String,
    val name: String? = null,
    val city: String? = null,
    val country: String? = null,
    @SerialName("name_ru")    val nameRu: String? = null,
    @SerialName("city_ru")    val cityRu: String? = null,
    @SerialName("country_ru") val countryRu: String? = null
) {
    // The airport code doubles as its identifier.
    val id: String
        get() = code
}
