/*
 * Serializable photo: b64 string is required, while lat and lon default to null when absent.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiActivityPhoto(
    val b64: String,
    val lat: Double? = null,
    val lon: Double? = null,
)
