/*
 * Decoded map payload; an absent points key yields an empty list.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiNotesMapResponse(
    val points: List<ApiNotesMapPoint> = emptyList()
)
