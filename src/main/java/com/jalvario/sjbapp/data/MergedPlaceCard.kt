package com.jalvario.sjbapp.data

data class MergedPlaceCard(
    val id: String,
    val city: String,
    val country: String,
    val region: String,
    /** Note slug, if the place has been matched to a note. */
    val noteSlug: String?,
    /** Photo URL of the matched note, if any. */
    val notePhoto: String?,
    /** Transport modes for this place. */
    val transportModes: List<String>,
    /** Underlying raw entries. */
    val entries: List<ApiCommunityPlace> = emptyList(),
)
