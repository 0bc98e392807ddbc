/*
 * Describes one community user decoded from JSON, mapping the snake_case keys to properties.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing username, avatar_b64 or transport_modes keys fall back to null or an empty list, while
 * every other key must be present.
 */
@Serializable
data class ApiCommunityUser(
    val id: String,
    val username: String? = null,
    val name: String,
    val surname: String,
    val color: String,
    @SerialName("avatar_b64") val avatarB64: String? = null,
    val rank: Int,
    val countries: Int,
    val cities: Int,
    @SerialName("transport_modes") val transportModes: List<String> = emptyList()
)
