/*
 * Holds a resolve status with an optional single candidate or candidate list.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiResolveResponse(
    val status: String,
    val candidate: ApiPlaceCandidate? = null,
    val candidates: List<ApiPlaceCandidate>? = null,
)
