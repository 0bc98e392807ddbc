/*
 * Decoded highlights payload whose fields all have defaults, so absent keys give disabled, zero
 * and empty.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiCommunityHighlightsResponse(
    val enabled: Boolean                        = false,
    val count:   Int                            = 0,
    val avatars: List<ApiCommunityHighlightAvatar> = emptyList()
)
