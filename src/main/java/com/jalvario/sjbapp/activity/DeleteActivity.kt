/*
 * Deletes an activity via the manager and then runs onBack; if delete throws, onBack is skipped.
 */
package com.jalvario.sjbapp.activity

import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun deleteActivity(
    manager: ActivityManager,
    activityId: String,
    settings: AppSettings,
    onBack: () -> Unit,
) {
    manager.delete(activityId, settings)
    onBack()
}
