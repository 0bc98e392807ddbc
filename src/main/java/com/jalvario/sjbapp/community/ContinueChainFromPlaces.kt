/*
 * Forwards every argument unchanged and in the same order to PlacesSection.continueChain, so
 * callers can continue a chain without naming PlacesSection.
 */
package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiChainLeg
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings

/**
 * Returns whatever continueChain returns; the MutableState holders are passed by reference, so any
 * writes it makes reach the caller's state.
 */
suspend fun continueChainFromPlaces(query: MutableState<String>, pendingChainAction: MutableState<ChainAction>, auth: CommunityAuth, settings: AppSettings, chainErrorMessage: MutableState<String?>, selectedTransport: MutableState<String>, chainLegs: MutableState<List<ApiChainLeg>>, effectiveFromBaseId: String?, candidates: MutableState<List<ApiPlaceCandidate>>, showCandidates: MutableState<Boolean>) = PlacesSection.continueChain(query, pendingChainAction, auth, settings, chainErrorMessage, selectedTransport, chainLegs, effectiveFromBaseId, candidates, showCandidates)
