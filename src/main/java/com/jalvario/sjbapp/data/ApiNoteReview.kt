package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiNoteReview(
    val id: String,
    val rating: Int,
    val text: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    val author: ApiNoteReviewAuthor,
    @SerialName("is_mine") val isMine: Boolean = false,
)
