/*
 * Holds decoded map users; a missing users key decodes as an empty list.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiMapResponse(
    val users: List<ApiMapUser> = emptyList()
)
