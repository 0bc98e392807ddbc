/*
 * Holds one note entry decoded from JSON, mapping snake_case keys to properties; missing date,
 * excerpt or photo keys fall back to their defaults.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiNoteListItem(
    val slug: String,
    val title: String,
    val country: String,
    @SerialName("country_display") val countryDisplay: String,
    val region: String,
    @SerialName("region_display") val regionDisplay: String,
    val type: String,
    @SerialName("trip_date") val tripDate: String? = null,
    val excerpt: String = "",
    @SerialName("photo_url") val photoUrl: String? = null
) {
    /**
     * Exact, case-sensitive match, so "City" or any other type gives false.
     */
    val isCity: Boolean get() = type == "city"
}
