/*
 * Holds one map point decoded with kotlinx.serialization; lat, lon and label are required, and
 * snake_case JSON keys map to camelCase properties.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiMapPlace(
    val lat: Double,
    val lon: Double,
    val label: String,
    val country: String? = null,
    val id: String? = null,
    @SerialName("note_slug") val noteSlug: String? = null,
    @SerialName("from_base_id") val fromBaseId: String? = null,
    @SerialName("from_route_id") val fromRouteId: String? = null,
    val transport: String? = null,
)
