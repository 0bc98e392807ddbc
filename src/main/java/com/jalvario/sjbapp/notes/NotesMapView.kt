/*
 * Builds a single osmdroid MapView per context and keeps it across recompositions. Before building
 * it, the process-wide osmdroid settings are pointed at the app's cache directory. Whenever the
 * points change, applyPoints swaps in a fresh DotsOverlay and fits the camera to the points'
 * bounds. The view is detached when it leaves composition.
 */
package com.jalvario.sjbapp.notes

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvario.sjbapp.data.ApiNotesMapPoint
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

/**
 * Embedded OpenStreetMap (osmdroid) map showing note points.
 * Taps on a point are reported via [onPointClick].
 */
@Composable
fun NotesMapView(
    points: List<ApiNotesMapPoint>,
    onPointClick: (ApiNotesMapPoint) -> Unit = {},
) {
    val context = LocalContext.current
    // The effect calls whatever callback was passed most recently, so a new lambda from the caller
    // does not restart the effect.
    val currentOnPointClick by rememberUpdatedState(onPointClick)
    // The view is keyed on context, so recomposition reuses it and a new one is made only when the
    // context changes.
    val mapView = remember(context) { createMapView(context) }

    DisposableEffect(mapView) {
        onDispose { mapView.onDetach() }
    }

    // Reruns when the list changes by equality, rebuilding the overlay and refitting the camera.
    LaunchedEffect(mapView, points) {
        applyPoints(mapView, points) { currentOnPointClick(it) }
    }

    AndroidView(
        factory = { mapView },
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(18.dp)),
    )
}

private fun configureOsmdroid(context: Context) {
    val config = Configuration.getInstance()
    val ua = context.packageName
    // The global Configuration keeps its values between calls, so matching the user agent to the
    // package name marks setup as done and later calls skip the path changes.
    if (config.userAgentValue != ua) {
        config.userAgentValue = ua
        val basePath = File(context.cacheDir, "osmdroid")
        config.osmdroidBasePath = basePath
        config.osmdroidTileCache = File(basePath, "tiles")
    }
}

private fun createMapView(context: Context): MapView {
    configureOsmdroid(context)
    return MapView(context).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
        isClickable = true
        isFocusable = true
    }
}

private fun applyPoints(
    mapView: MapView,
    points: List<ApiNotesMapPoint>,
    onPointClick: (ApiNotesMapPoint) -> Unit,
) {
    // Only the previous dot overlay is removed, so repeated calls don't stack overlays, and any
    // other overlays stay.
    mapView.overlays.removeAll { it is DotsOverlay }
    mapView.overlays.add(DotsOverlay(points, onPointClick))

    // With no points, the camera is left where it was.
    if (points.isNotEmpty()) {
        var minLat = points[0].lat
        var maxLat = points[0].lat
        var minLon = points[0].lon
        var maxLon = points[0].lon
        for (p in points) {
            if (p.lat < minLat) minLat = p.lat
            if (p.lat > maxLat) maxLat = p.lat
            if (p.lon < minLon) minLon = p.lon
            if (p.lon > maxLon) maxLon = p.lon
        }
        // A minimum span of one degree stops a single point from zooming in absurdly far. For one
        // point at (10, 20), the box runs north 10.15, east 20.15, south 9.85, west 19.85.
        val latSpan = (maxLat - minLat).coerceAtLeast(1.0)
        val lonSpan = (maxLon - minLon).coerceAtLeast(1.0)
        val pad = 0.15
        val box = BoundingBox(
            (maxLat + latSpan * pad).coerceAtMost(85.0),
            maxLon + lonSpan * pad,
            (minLat - latSpan * pad).coerceAtLeast(-85.0),
            minLon - lonSpan * pad,
        )
        // The zoom is posted to the UI thread queue so it runs later, after the view has had a
        // chance to be laid out.
        mapView.post {
            mapView.zoomToBoundingBox(box, false)
        }
    }
    mapView.invalidate()
}
