/*
 * Wraps one text string in a class that kotlinx serialization can encode and decode.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiAddCommentRequest(val text: String)
