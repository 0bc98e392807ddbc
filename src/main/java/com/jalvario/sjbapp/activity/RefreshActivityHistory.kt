/*
 * Asks the manager to refresh the activity history using the given settings.
 */
package com.jalvario.sjbapp.activity

import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun refreshActivityHistory(
    manager: ActivityManager,
    settings: AppSettings,
) {
    manager.refresh(settings)
}
