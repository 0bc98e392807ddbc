/*
 * Holds two required strings, query and lang, that kotlinx.serialization encodes and decodes.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiPlaceSuggestRequest(
    val query: String,
    val lang: String
)
