/*
 * Loads and resizes the picked photo URIs, passing the track start and points along, and stores
 * the result in the photos state.
 */
package com.jalvario.sjbapp.activity

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiActivityPoint

suspend fun loadPickedPhotos(
    context: Context,
    uris: List<Uri>,
    trackStart: Long?,
    trackPoints: List<ApiActivityPoint>,
    photos: MutableState<List<PickedActivityPhoto>>,
) {
    val loaded = loadAndResizeActivityPhotos(
        context = context,
        uris = uris,
        trackStartMillis = trackStart,
        trackPoints = trackPoints,
    )
    // The state is written once, only after every URI has been processed.
    setPickedPhotos(photos, loaded)
}
