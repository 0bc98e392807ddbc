package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiToggleLikeResponse(
    val liked: Boolean,
    @SerialName("likes_count") val likesCount: Int = 0,
)
