/*
 * Describes a community profile decoded with kotlinx.serialization, holding identity, profile
 * text, social links, ranking and country counts, monthly medals, places, transport options, a
 * username error message and provider names. Snake_case JSON keys are mapped onto camelCase
 * properties through @SerialName.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name, surname and color have no default, so decoding fails when any of them is missing.
 * Omitted nullable fields become null, omitted counts become 0 and omitted lists become empty.
 */
@Serializable
data class ApiCommunityMe(
    val id: String,
    val username: String? = null,
    val name: String,
    val surname: String,
    val email: String? = null,
    val color: String,
    @SerialName("avatar_b64") val avatarB64: String? = null,
    val bio: String? = null,
    @SerialName("social_facebook") val socialFacebook: String? = null,
    @SerialName("social_instagram") val socialInstagram: String? = null,
    @SerialName("social_telegram") val socialTelegram: String? = null,
    @SerialName("social_youtube") val socialYoutube: String? = null,
    val rank: Int? = null,
    val countries: Int = 0,
    @SerialName("total_travelers") val totalTravelers: Int = 0,
    @SerialName("world_countries_total") val worldCountriesTotal: Int? = null,
    @SerialName("monthly_medals") val monthlyMedals: List<ApiMonthlyMedal> = emptyList(),
    val bases: List<ApiCommunityPlace> = emptyList(),
    val routes: List<ApiCommunityPlace> = emptyList(),
    @SerialName("transport_options") val transportOptions: List<ApiTransportOption> = emptyList(),
    @SerialName("username_error") val usernameError: String? = null,
    val providers: List<String> = emptyList(),
)
