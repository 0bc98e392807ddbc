/*
 * Serializable record of an activity's category, title, visibility, distance, duration, elevation
 * gain, start and end times, points and photos.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the snake_case JSON keys, so renaming a property leaves the JSON unchanged; the
 * start and end times stay plain strings, and no format is checked here.
 */
@Serializable
data class ApiCreateActivityRequest(
    val category: String,
    val title: String,
    @SerialName("is_public") val isPublic: Boolean,
    @SerialName("distance_m") val distanceM: Double,
    @SerialName("duration_s") val durationS: Int,
    @SerialName("elevation_gain_m") val elevationGainM: Double,
    @SerialName("started_at") val startedAt: String,
    @SerialName("ended_at") val endedAt: String,
    val points: List<ApiActivityPoint>,
    val photos: List<ApiActivityPhoto>,
)
