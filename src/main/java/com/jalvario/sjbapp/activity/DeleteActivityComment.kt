/*
 * Deletes the target comment by its id through the manager, then calls onReload; if the delete
 * throws, the reload is skipped.
 */
package com.jalvario.sjbapp.activity

import com.jalvario.sjbapp.data.ApiActivityComment
import com.jalvario.sjbapp.settings.AppSettings

suspend fun deleteActivityComment(
    manager: ActivityManager,
    activityId: String,
    target: ApiActivityComment,
    settings: AppSettings,
    onReload: () -> Unit,
) {
    manager.deleteComment(activityId, target.id, settings)
    onReload()
}
