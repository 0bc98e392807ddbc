/*
 * Holds one serializable location point: latitude, longitude, and optional elevation and t.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

/**
 * Defaults let input omit ele and t, which then decode as null.
 */
@Serializable
data class ApiActivityPoint(
    val lat: Double,
    val lon: Double,
    val ele: Double? = null,
    val t: Double? = null,
)
