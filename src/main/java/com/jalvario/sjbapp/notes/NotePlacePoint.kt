/*
 * Holds a named place's coordinates, optional maps link and category.
 */
package com.jalvario.sjbapp.notes

data class NotePlacePoint(
    val name: String,
    val mapsUrl: String?,
    val lat: Double,
    val lon: Double,
    val category: NotePlaceCategory,
)
