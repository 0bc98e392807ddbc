/*
 * Holds one community place decoded by kotlinx.serialization, with coordinates and optional links
 * to a base, route and note.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from the input; decoding fails if any other field is
 * missing.
 */
@Serializable
data class ApiCommunityPlace(
    val id: String,
    val city: String,
    @SerialName("city_en") val cityEn: String? = null,
    val country: String,
    val region: String,
    val lat: Double,
    val lon: Double,
    @SerialName("from_base_id") val fromBaseId: String? = null,
    @SerialName("from_route_id") val fromRouteId: String? = null,
    val transport: String? = null,
    @SerialName("note_slug") val noteSlug: String? = null,
    @SerialName("note_photo") val notePhoto: String? = null
)
