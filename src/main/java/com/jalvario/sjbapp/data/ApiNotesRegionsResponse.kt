/*
 * Decoded regions payload; regions has no default, so the key must be present.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiNotesRegionsResponse(
    val regions: List<ApiNotesRegionIndexItem>
)
