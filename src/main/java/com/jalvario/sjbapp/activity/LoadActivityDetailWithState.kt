/*
 * Passes an activity id, settings and the screen's loading, detail and error states to a supplied
 * loader, so the caller chooses how loading is done.
 */
package com.jalvario.sjbapp.activity

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiActivityDetail
import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun loadActivityDetailWithState(
    manager: ActivityManager,
    activityId: String,
    settings: AppSettings,
    isLoading: MutableState<Boolean>,
    detail: MutableState<ApiActivityDetail?>,
    loadError: MutableState<String?>,
    // The detail screen's own loader, which updates the loading, detail and error states
    load: suspend (
        ActivityManager,
        String,
        AppSettings,
        MutableState<Boolean>,
        MutableState<ApiActivityDetail?>,
        MutableState<String?>,
    ) -> Unit,
) {
    // Arguments follow the order of the load parameter's types; all three states go to the loader,
    // which alone decides how they change.
    load(manager, activityId, settings, isLoading, detail, loadError)
}
