package com.jalvario.sjbapp.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Null fields are never written, so only the changed profile values are sent.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ApiUpdateProfileRequest(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val name: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val surname: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val username: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("avatar_b64") val avatarB64: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val bio: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("social_facebook") val socialFacebook: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("social_instagram") val socialInstagram: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("social_telegram") val socialTelegram: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("social_youtube") val socialYoutube: String? = null
)
