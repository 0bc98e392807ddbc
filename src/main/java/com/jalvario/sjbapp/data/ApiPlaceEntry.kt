/*
 * Holds one place record decoded from JSON, mapping snake_case keys such as maps_url onto
 * camelCase properties.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON objects that omit keys still decode, with null or an empty
 * photo list.
 */
@Serializable
data class ApiPlaceEntry(
    val name: String? = null,
    @SerialName("maps_url") val mapsUrl: String? = null,
    @SerialName("website_url") val websiteUrl: String? = null,
    val note: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    @SerialName("photo_urls") val photoUrls: List<String> = emptyList(),
)
