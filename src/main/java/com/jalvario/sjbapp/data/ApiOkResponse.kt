/*
 * Serializable reply body whose ok flag defaults to true when the field is absent.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiOkResponse(
    val ok: Boolean = true
)
