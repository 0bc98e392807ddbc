/*
 * Decodes popular countries and cities from JSON; a missing list becomes empty.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiPopularPlacesResponse(
    val countries: List<ApiPopularCountry> = emptyList(),
    val cities: List<ApiPopularCity> = emptyList(),
)
