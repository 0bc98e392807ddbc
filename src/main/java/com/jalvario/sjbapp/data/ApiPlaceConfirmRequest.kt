package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Klient -> server: potvrdenie vybraného miesta
@Serializable
data class ApiPlaceConfirmRequest(
    val city: String,
    @SerialName("city_en") val cityEn: String? = null,
    val country: String,
    val lat: Double,
    val lon: Double,
    @SerialName("from_base_id") val fromBaseId: String? = null,
    @SerialName("from_route_id") val fromRouteId: String? = null,
    val transport: String? = null
)
