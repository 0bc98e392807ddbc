/*
 * Serializable response holding a URL, a currency and three integer prices, mapping snake_case
 * JSON keys to camelCase properties.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CombineBookingResponse(
    val url: String,
    val currency: String,
    @SerialName("outbound_price") val outboundPrice: Int,
    @SerialName("return_price")   val returnPrice: Int,
    @SerialName("total_price")    val totalPrice: Int
)
