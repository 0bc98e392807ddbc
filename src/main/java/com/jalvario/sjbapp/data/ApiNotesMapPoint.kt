package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

/**
 * One pin on the notes map. `type` is `"city"` by default; any type other than `"place"`
 * counts as a city pin.
 */
@Serializable
data class ApiNotesMapPoint(
    val lat: Double,
    val lon: Double,
    val city: String = "",
    val country: String = "",
    val slug: String = "",
    val type: String = "city",
) {
    /**
     * Anything other than exactly "place", including an empty or misspelled type, counts as a city
     * pin.
     */
    val isCity: Boolean get() = type != "place"
}
