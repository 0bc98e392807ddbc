package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings

/** Fetches place suggestions for the query in the edit dialog. */
internal suspend fun searchPlaces(
    auth: CommunityAuth,
    settings: AppSettings,
    query: String,
): List<ApiPlaceCandidate> = auth.suggestPlaces(settings, query)
