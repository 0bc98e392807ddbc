/*
 * Holds a place query string plus optional context for serialization with kotlinx.serialization.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two id fields use snake_case JSON keys, and any field left out defaults to null.
 */
@Serializable
data class ApiPlaceQueryRequest(
    val query: String,
    @SerialName("from_base_id") val fromBaseId: String? = null,
    @SerialName("from_route_id") val fromRouteId: String? = null,
    val transport: String? = null,
)
