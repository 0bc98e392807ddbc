/*
 * One decoded avatar: initials and color are required, while the avatar_b64 image may be absent.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiCommunityHighlightAvatar(
    val initials: String,
    @SerialName("avatar_b64")
    val avatarB64: String?   = null,
    val color:    String
)
