package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Compact summary of an activity. */
@Serializable
data class ApiActivitySummary(
    val id: String,
    val category: String,
    val title: String,
    @SerialName("distance_m") val distanceM: Double,
    @SerialName("duration_s") val durationS: Int,
    @SerialName("elevation_gain_m") val elevationGainM: Double,
    @SerialName("peak_elevation_m") val peakElevationM: Double? = null,
    val records: List<String> = emptyList(),
    @SerialName("is_public") val isPublic: Boolean,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    // Parsed form of the raw category string; not serialized.
    val categoryEnum: ActivityCategory
        get() = ActivityCategory.fromRaw(category)
}
