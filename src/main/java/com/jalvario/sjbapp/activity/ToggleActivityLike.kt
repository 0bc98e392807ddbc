/*
 * Toggles the like on an activity through the manager, then calls onReload.
 */
package com.jalvario.sjbapp.activity

import com.jalvario.sjbapp.settings.AppSettings

suspend fun toggleActivityLike(
    manager: ActivityManager,
    activityId: String,
    settings: AppSettings,
    onReload: () -> Unit,
) {
    manager.toggleLike(activityId, settings)
    onReload()
}
