/*
 * Fills the notes tab's Compose state from the API. loadNotesTab hands every state holder, in the
 * same order, to the private load. load raises the loading flag and clears the error. It then
 * fetches three lists one after another and only afterwards asks for the community highlights. The
 * caller owns the holders, and load writes into them directly, so a failed request leaves the
 * older values in any holder it did not reach.
 */
package com.jalvario.sjbapp.notes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiCommunityHighlightAvatar
import com.jalvario.sjbapp.data.ApiNoteListItem
import com.jalvario.sjbapp.data.ApiNotesMapPoint
import com.jalvario.sjbapp.data.ApiNotesRegionIndexItem
import com.jalvario.sjbapp.data.friendlyErrorMessage
import com.jalvario.sjbapp.settings.AppLanguage
import com.jalvario.sjbapp.settings.AppSettings
import kotlinx.coroutines.CancellationException

/**
 * Entry point for the tab. It adds no logic of its own and forwards every argument to load
 * unchanged.
 */
internal suspend fun loadNotesTab(
    settings: AppSettings,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    language: State<AppLanguage>,
    selectedType: MutableState<String>,
    regions: MutableState<List<ApiNotesRegionIndexItem>>,
    mapPoints: MutableState<List<ApiNotesMapPoint>>,
    communityEnabled: MutableState<Boolean>,
    communityCount: MutableIntState,
    communityAvatars: MutableState<List<ApiCommunityHighlightAvatar>>,
    allNotes: MutableState<List<ApiNoteListItem>>
) {
    load(
        settings,
        isLoading,
        errorMessage,
        language,
        selectedType,
        regions,
        mapPoints,
        communityEnabled,
        communityCount,
        communityAvatars,
        allNotes
    )
}

/**
 * Loads the tab in the current language and type: the regions, all notes (for the search), the map
 * points, then the community teaser, which stays hidden when it can't be had. A run cancelled by a
 * newer one leaves the state to it.
 */
private suspend fun load(
    settings: AppSettings,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    language: State<AppLanguage>,
    selectedType: MutableState<String>,
    regions: MutableState<List<ApiNotesRegionIndexItem>>,
    mapPoints: MutableState<List<ApiNotesMapPoint>>,
    communityEnabled: MutableState<Boolean>,
    communityCount: MutableIntState,
    communityAvatars: MutableState<List<ApiCommunityHighlightAvatar>>,
    allNotes: MutableState<List<ApiNoteListItem>>
) {
    // A cancellation is rethrown before isLoading is reset further down, so a cancelled run leaves
    // the flag true for the newer run to clear.
    isLoading.value = true
    errorMessage.value = ""
    // The language is read once, so every request in one run uses the same code even if the
    // setting changes midway.
    val lang = language.value.code
    try {
        // Only the regions depend on selectedType, and getNotesMap gets no language. If this call
        // throws, allNotes and mapPoints are not requested and keep their previous lists.
        regions.value = ApiClient.service.getNotesRegions(lang, selectedType.value).regions
        allNotes.value = ApiClient.service.getAllNotes(lang).notes
        mapPoints.value = ApiClient.service.getNotesMap().points
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = friendlyErrorMessage(e, settings)
    }
    // The flag is cleared before the community request, so the tab does not wait on the teaser.
    isLoading.value = false
    try {
        val highlights = ApiClient.service.getCommunityHighlights()
        communityEnabled.value = highlights.enabled
        communityCount.intValue = highlights.count
        communityAvatars.value = highlights.avatars
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the flag is reset here, so communityCount and communityAvatars keep whatever an
        // earlier run set.
        communityEnabled.value = false
    }
}
