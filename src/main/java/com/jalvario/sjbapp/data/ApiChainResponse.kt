package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiChainResponse(
    val ok: Boolean = true,
    val routes: List<ApiCommunityPlace> = emptyList(),
)
