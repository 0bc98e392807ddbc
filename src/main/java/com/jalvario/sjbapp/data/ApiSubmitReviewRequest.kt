package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiSubmitReviewRequest(
    val rating: Int,
    val text: String,
)
