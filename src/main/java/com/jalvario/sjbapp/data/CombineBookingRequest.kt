/*
 * Serializable request carrying a search id, outbound and return indexes and a language, with
 * snake_case JSON keys.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CombineBookingRequest(
    @SerialName("search_id")    val searchId: String,
    @SerialName("outbound_index") val outboundIndex: Int,
    @SerialName("return_index") val returnIndex: Int,
    val lang: String
)
