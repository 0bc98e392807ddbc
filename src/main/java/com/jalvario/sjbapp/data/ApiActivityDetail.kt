/*
 * Decodes one activity's full record from JSON into an immutable value with kotlinx.serialization,
 * mapping snake_case keys to camelCase properties. Fields with defaults may be absent from the
 * payload. Absent list fields become empty lists, but absent matched points stay null, so callers
 * can tell a missing field from an empty one.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Detail of a single activity, including its track points, photos, matched points,
 * likes and comments.
 */
@Serializable
data class ApiActivityDetail(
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
    val points: List<ApiActivityPoint> = emptyList(),
    val photos: List<ApiActivityPhoto> = emptyList(),
    @SerialName("matched_points") val matchedPoints: List<ApiActivityMatchedPoint>? = null,
    @SerialName("likes_count") val likesCount: Int = 0,
    @SerialName("viewer_has_liked") val viewerHasLiked: Boolean = false,
    val comments: List<ApiActivityComment> = emptyList(),
) {
    /**
     * Computed on every read and never stored, so it is left out of serialization and always
     * follows the raw category string.
     */
    val categoryEnum: ActivityCategory get() = ActivityCategory.fromRaw(category)
}
