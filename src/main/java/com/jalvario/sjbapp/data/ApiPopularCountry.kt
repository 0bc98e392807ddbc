/*
 * Serializable record of one popular country, with a count and its users.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Same fields as ApiPopularCity without city; users default to empty when absent.
 */
@Serializable
data class ApiPopularCountry(
    val country: String,
    @SerialName("country_display") val countryDisplay: String,
    val count: Int,
    val users: List<ApiPopularityUser> = emptyList(),
)
