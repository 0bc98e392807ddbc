package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** PATCH body: a null field is left out, so the server keeps that value. */
@Serializable
data class ApiUpdateActivityRequest(
    val title: String? = null,
    @SerialName("is_public") val isPublic: Boolean? = null,
)
