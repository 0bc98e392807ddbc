package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The stored review with the note's new average and count. */
@Serializable
data class ApiSubmitReviewResponse(
    val review: ApiNoteReview,
    @SerialName("review_average") val reviewAverage: Double? = null,
    @SerialName("review_count") val reviewCount: Int = 0,
)
