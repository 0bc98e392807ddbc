/*
 * Describes a note review's author, decoded from JSON with kotlinx.serialization.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing username or avatar_b64 keys decode as null, while every other field must be present.
 */
@Serializable
data class ApiNoteReviewAuthor(
    val id: String,
    val username: String? = null,
    val name: String,
    val surname: String,
    val color: String,
    @SerialName("avatar_b64")
    val avatarB64: String? = null
)
