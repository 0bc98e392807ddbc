/*
 * Serializable lat/lon pair; decoding fails if either field is missing.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiActivityMatchedPoint(
    val lat: Double,
    val lon: Double,
)
