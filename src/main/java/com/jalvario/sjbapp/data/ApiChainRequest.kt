package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A route chain: legs in travel order, starting from one base. */
@Serializable
data class ApiChainRequest(
    @SerialName("from_base_id") val fromBaseId: String,
    val legs: List<ApiChainLeg>,
)
