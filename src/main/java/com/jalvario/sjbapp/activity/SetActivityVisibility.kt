/*
 * Sets an activity's visibility through the manager, then refetches its detail into the given
 * state.
 */
package com.jalvario.sjbapp.activity

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiActivityDetail
import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun setActivityVisibility(
    manager: ActivityManager,
    activityId: String,
    newValue: Boolean,
    settings: AppSettings,
    detail: MutableState<ApiActivityDetail?>,
) {
    manager.setVisibility(activityId, newValue, settings)
    // Runs only after setVisibility returns; if it throws, the earlier detail stays unchanged.
    detail.value = manager.detail(activityId, settings)
}
