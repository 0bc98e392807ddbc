/*
 * Wraps a list of ApiPlaceCandidate, and decoding gives an empty list when candidates is absent.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiPlaceSuggestResponse(
    val candidates: List<ApiPlaceCandidate> = emptyList()
)
