package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiDeleteReviewResponse(
    val ok: Boolean = true,
    @SerialName("review_average") val reviewAverage: Double? = null,
    @SerialName("review_count") val reviewCount: Int = 0,
)
