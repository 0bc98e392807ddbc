package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mapped from JSON where country_display becomes countryDisplay; all three fields are required for
 * decoding.
 */
@Serializable
data class ApiNotesCountryIndexItem(
    val country: String,
    @SerialName("country_display")
    val countryDisplay: String,
    val count: Int
) {
    // The country code doubles as the item's identifier
    val id: String
        get() = country
}
