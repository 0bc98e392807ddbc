/*
 * Decodes a region entry, reading regionDisplay from the region_display JSON key.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiNotesRegionIndexItem(
    val region: String,
    @SerialName("region_display") val regionDisplay: String,
    val countries: List<ApiNotesCountryIndexItem>
) {
    val id: String
        get() = region

    /**
     * Sum of every country's count; 0 for no countries.
     */
    val totalCount: Int
        get() = countries.sumOf { it.count }
}
