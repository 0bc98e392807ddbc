/*
 * Decodes an activity list; an absent activities field yields an empty list.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiActivityListResponse(
    val activities: List<ApiActivitySummary> = emptyList()
)
