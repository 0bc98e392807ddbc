/*
 * Renames an activity to the text currently in renameText, then reloads its detail into the given
 * state.
 */
package com.jalvario.sjbapp.activity

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiActivityDetail
import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun renameActivity(
    manager: ActivityManager,
    activityId: String,
    settings: AppSettings,
    renameText: MutableState<String>,
    detail: MutableState<ApiActivityDetail?>,
) {
    manager.rename(activityId, renameText.value, settings)
    // Runs only after rename returns; if rename throws, the old detail stays in place.
    detail.value = manager.detail(activityId, settings)
}
