/*
 * Decodes a JSON object whose "link_start" string becomes linkStart, using kotlinx.serialization.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiLinkStartResponse(
    @SerialName("link_start") val linkStart: String
)
