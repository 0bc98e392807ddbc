/*
 * Suspending entry point for saving a recorded activity; it forwards every argument, unchanged and
 * in the same order, to activitySaveScreenSave.
 */
package com.jalvario.sjbapp.activity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalvario.sjbapp.data.ActivityCategory
import com.jalvario.sjbapp.data.ApiActivityPoint
import com.jalvario.sjbapp.settings.AppSettings

/**
 * Takes the state holders themselves rather than their current values, so whatever the callee
 * reads or writes goes through the caller's holders; title, photos, isSaving, isPublic and
 * errorMessage are mutable here, while the others are read-only.
 */
suspend fun saveActivity(
    tracker: ActivityLocationTracker,
    manager: ActivityManager,
    settings: AppSettings,
    isSaving: MutableState<Boolean>,
    photos: MutableState<List<PickedActivityPhoto>>,
    title: MutableState<String>,
    category: State<ActivityCategory>,
    isPublic: MutableState<Boolean>,
    distanceMeters: State<Double>,
    elapsedSeconds: State<Int>,
    elevationGainMeters: State<Double>,
    points: State<List<ApiActivityPoint>>,
    errorMessage: MutableState<String>,
) {
    // The save is awaited here, so this call ends only when activitySaveScreenSave returns or
    // throws.
    activitySaveScreenSave(
        tracker,
        manager,
        settings,
        isSaving,
        photos,
        title,
        category,
        isPublic,
        distanceMeters,
        elapsedSeconds,
        elevationGainMeters,
        points,
        errorMessage,
    )
}
