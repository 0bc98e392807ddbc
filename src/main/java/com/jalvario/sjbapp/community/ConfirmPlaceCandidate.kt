/*
 * Forwards a chosen place candidate to placeEditDialogConfirmCandidate, along with the dialog's
 * shared saving, transport and error states for it to update.
 */
package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings

/**
 * Only candidate changes position, moving last; transport and errorMessage are both
 * MutableState<String>, so swapping them would still compile.
 */
internal suspend fun confirmPlaceCandidate(
    candidate: ApiPlaceCandidate,
    target: PlaceEditTarget,
    auth: CommunityAuth,
    settings: AppSettings,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    transport: MutableState<String>,
    errorMessage: MutableState<String>,
) = placeEditDialogConfirmCandidate(
    target,
    auth,
    settings,
    onDismiss,
    isSaving,
    transport,
    errorMessage,
    candidate,
)
