/*
 * Forwards a place-edit save to placeEditDialogSave, passing the dialog's query, saving flag,
 * error, transport and candidate-list states for it to read and update.
 */
package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings

/**
 * Arguments pass in declared order; query, errorMessage and transport are all
 * MutableState<String>, so a reorder would compile silently.
 */
internal suspend fun savePlaceEdit(
    target: PlaceEditTarget,
    auth: CommunityAuth,
    settings: AppSettings,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    transport: MutableState<String>,
    candidates: MutableState<List<ApiPlaceCandidate>>,
    showCandidates: MutableState<Boolean>,
) = placeEditDialogSave(
    target,
    auth,
    settings,
    onDismiss,
    query,
    isSaving,
    errorMessage,
    transport,
    candidates,
    showCandidates,
)
