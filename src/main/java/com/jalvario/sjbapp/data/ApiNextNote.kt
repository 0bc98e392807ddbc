/*
 * Serializable slug, title and country record; all three fields are required, and countryDisplay
 * uses the key country_display.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiNextNote(
    val slug: String,
    val title: String,
    @SerialName("country_display") val countryDisplay: String
)
