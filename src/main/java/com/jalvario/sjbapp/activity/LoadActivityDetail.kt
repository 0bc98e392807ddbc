/*
 * Fetches an activity's detail from the manager into a Compose state that observers read.
 */
package com.jalvario.sjbapp.activity

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiActivityDetail
import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun loadActivityDetail(
    manager: ActivityManager,
    activityId: String,
    settings: AppSettings,
    detail: MutableState<ApiActivityDetail?>,
) {
    // Whatever detail returns, including null, replaces the previous value.
    detail.value = manager.detail(activityId, settings)
}
