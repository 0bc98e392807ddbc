/*
 * Forwards all arguments unchanged to PlacesSection.finishChain; unlike continueChainFromPlaces,
 * chainLegs and effectiveFromBaseId come before pendingChainAction here.
 */
package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiChainLeg
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings

/**
 * The result of finishChain is returned as is, and its updates to the shared state holders land in
 * the caller's state.
 */
suspend fun finishChainFromPlaces(query: MutableState<String>, chainLegs: MutableState<List<ApiChainLeg>>, auth: CommunityAuth, settings: AppSettings, effectiveFromBaseId: String?, pendingChainAction: MutableState<ChainAction>, chainErrorMessage: MutableState<String?>, selectedTransport: MutableState<String>, candidates: MutableState<List<ApiPlaceCandidate>>, showCandidates: MutableState<Boolean>) = PlacesSection.finishChain(query, chainLegs, auth, settings, effectiveFromBaseId, pendingChainAction, chainErrorMessage, selectedTransport, candidates, showCandidates)
