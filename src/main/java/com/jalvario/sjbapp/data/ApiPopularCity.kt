/*
 * Serializable record of one popular city, with a count and its users.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name country_display fills countryDisplay; a missing users field decodes as an empty
 * list.
 */
@Serializable
data class ApiPopularCity(
    val city: String,
    val country: String,
    @SerialName("country_display") val countryDisplay: String,
    val count: Int,
    val users: List<ApiPopularityUser> = emptyList(),
)
