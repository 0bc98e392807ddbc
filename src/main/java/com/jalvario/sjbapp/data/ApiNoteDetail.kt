/*
 * Holds the detail payload for one travel note, decoded by kotlinx.serialization with SerialName
 * mapping snake_case keys onto the Kotlin properties. Only slug, title, country, countryDisplay
 * and type lack defaults, so a payload missing any of them fails to decode, while absent optional
 * keys fall back to null, empty strings, empty lists or a zero review count.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Travel note with place entries grouped into airport / see / stay / eat. */
@Serializable
data class ApiNoteDetail(
    val slug: String,
    val title: String,
    val country: String,
    @SerialName("country_display") val countryDisplay: String,
    val type: String,
    val lat: Double? = null,
    val lon: Double? = null,
    @SerialName("trip_date") val tripDate: String? = null,
    val intro: String = "",
    @SerialName("extra_info") val extraInfo: String = "",
    @SerialName("map_url") val mapUrl: String? = null,
    @SerialName("youtube_embed_url") val youtubeEmbedUrl: String? = null,
    @SerialName("photo_urls") val photoUrls: List<String> = emptyList(),
    val airport: List<ApiPlaceEntry> = emptyList(),
    val see: List<ApiPlaceEntry> = emptyList(),
    val stay: List<ApiPlaceEntry> = emptyList(),
    val eat: List<ApiPlaceEntry> = emptyList(),
    @SerialName("airport_intro") val airportIntro: String = "",
    @SerialName("see_intro") val seeIntro: String = "",
    @SerialName("stay_intro") val stayIntro: String = "",
    @SerialName("eat_intro") val eatIntro: String = "",
    @SerialName("next_note") val nextNote: ApiNextNote? = null,
    @SerialName("community_from_users") val communityFromUsers: List<ApiNoteCityUser> = emptyList(),
    @SerialName("community_been_users") val communityBeenUsers: List<ApiNoteCityUser> = emptyList(),
    val reviews: List<ApiNoteReview> = emptyList(),
    @SerialName("review_average") val reviewAverage: Double? = null,
    @SerialName("review_count") val reviewCount: Int = 0,
) {
    /**
     * Exact, case-sensitive match, so a type of "City" yields false; with no backing field it is
     * recomputed per access and left out of serialization.
     */
    val isCity: Boolean get() = type == "city"
}
