/*
 * Adds a comment through the manager, clears the submitting flag, then calls onReload.
 */
package com.jalvario.sjbapp.activity

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.settings.AppSettings

suspend fun addActivityComment(
    manager: ActivityManager,
    activityId: String,
    text: String,
    settings: AppSettings,
    onReload: () -> Unit,
    isSubmitting: MutableState<Boolean>,
) {
    // If addComment throws, the flag stays set and onReload is not called.
    manager.addComment(activityId, text, settings)
    setActivitySocialSubmitting(isSubmitting, false)
    onReload()
}
