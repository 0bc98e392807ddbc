/*
 * Decodes a user from JSON; only the avatar, keyed avatar_b64, may be absent, becoming null.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiPopularityUser(
    val id: String,
    val name: String,
    val surname: String,
    val color: String,
    @SerialName("avatar_b64") val avatarB64: String? = null,
)
