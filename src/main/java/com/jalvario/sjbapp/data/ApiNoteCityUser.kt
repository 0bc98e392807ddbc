/*
 * Holds a user record decoded with kotlinx.serialization; id, name, surname and color must be
 * present in the input.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent username or avatar_b64 keys decode as null; the avatar_b64 key fills avatarB64.
 */
@Serializable
data class ApiNoteCityUser(
    val id: String,
    val username: String? = null,
    val name: String,
    val surname: String,
    val color: String,
    @SerialName("avatar_b64") val avatarB64: String? = null
)
