package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

/** The server's error body, `{"error": "..."}`. */
@Serializable
data class ApiErrorBody(val error: String? = null)
