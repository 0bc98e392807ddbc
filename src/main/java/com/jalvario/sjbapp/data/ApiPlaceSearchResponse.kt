/*
 * Decodes a place search reply: a status string, plus an optional matched place, candidate list or
 * error, each null when absent.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiPlaceSearchResponse(
    val status: String,
    val place: ApiCommunityPlace? = null,
    val candidates: List<ApiPlaceCandidate>? = null,
    val error: String? = null,
)
