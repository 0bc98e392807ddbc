package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

/** Users in the server's ranking order. */
@Serializable
data class ApiLeaderboardResponse(
    val users: List<ApiCommunityUser> = emptyList(),
)
