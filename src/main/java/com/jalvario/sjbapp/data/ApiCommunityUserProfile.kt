/*
 * Describes one community user's profile for JSON decoding and encoding with
 * kotlinx.serialization, mapping snake_case keys onto camelCase properties.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, name, surname and color are present; any other missing key falls back
 * to null, zero or an empty list, so an absent rank stays null while absent countries reads 0.
 */
@Serializable
data class ApiCommunityUserProfile(
    val id: String,
    val username: String? = null,
    val name: String,
    val surname: String,
    val color: String,
    @SerialName("avatar_b64") val avatarB64: String? = null,
    val rank: Int? = null,
    val countries: Int = 0,
    @SerialName("total_travelers") val totalTravelers: Int = 0,
    val bases: List<ApiCommunityPlace> = emptyList(),
    val routes: List<ApiCommunityPlace> = emptyList(),
    val bio: String? = null,
    @SerialName("social_facebook") val socialFacebook: String? = null,
    @SerialName("social_instagram") val socialInstagram: String? = null,
    @SerialName("social_telegram") val socialTelegram: String? = null,
    @SerialName("social_youtube") val socialYoutube: String? = null,
    @SerialName("world_countries_total") val worldCountriesTotal: Int? = null,
    @SerialName("monthly_medals") val monthlyMedals: List<ApiMonthlyMedal> = emptyList(),
)
