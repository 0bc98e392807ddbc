package com.jalvario.sjbapp.notes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jalvario.sjbapp.data.ApiCommunityHighlightAvatar
import com.jalvario.sjbapp.data.ApiNoteListItem
import com.jalvario.sjbapp.data.ApiNotesMapPoint
import com.jalvario.sjbapp.data.ApiNotesRegionIndexItem
import com.jalvario.sjbapp.settings.AppLanguage
import com.jalvario.sjbapp.settings.AppSettings

/**
 * Forwards every argument unchanged, in the same order, to load; the state holders are written by
 * that call, so callers observe results through them rather than a return value.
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
    // Argument order must match load's parameter list exactly; several neighbours share a type, so
    // a swap would still compile.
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
