/*
 * Holds airport search results; a missing results key decodes as an empty list.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiAirportsSearchResponse(
    val results: List<ApiAirport> = emptyList()
)
