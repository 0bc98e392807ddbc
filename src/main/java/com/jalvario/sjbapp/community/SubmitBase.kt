package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings

/** Submits the base place entered in the places section. */
internal suspend fun submitBase(
    auth: CommunityAuth,
    settings: AppSettings,
    query: MutableState<String>,
    candidates: MutableState<List<ApiPlaceCandidate>>,
    showCandidates: MutableState<Boolean>,
) = placesSectionSubmitBase(auth, settings, query, candidates, showCandidates)
