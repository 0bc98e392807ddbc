/*
 * Serializable request body pairing a platform name with a push token.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenBody(val platform: String, val token: String)
