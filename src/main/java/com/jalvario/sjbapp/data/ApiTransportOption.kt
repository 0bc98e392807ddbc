package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

/** A transport the server accepts for a route leg: the value sent, and its label. */
@Serializable
data class ApiTransportOption(
    val value: String,
    val label: String,
)
