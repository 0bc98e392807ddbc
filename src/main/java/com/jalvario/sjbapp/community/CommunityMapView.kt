/*
 * Shows community points as dots on an osmdroid map embedded in Compose. One MapView is kept per
 * context, and osmdroid is configured before the first one is built. Whenever the points, the
 * fitting flag or the click handler change, the dot overlay is replaced and the map zooms to a box
 * around the points or to the default box. The view is detached when the composable leaves
 * composition.
 */
package com.jalvario.sjbapp.community

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import java.io.File

/**
 * Arguments are north, east, south, west; used when there are no points or fitting is off.
 */
private val DEFAULT_BOX = BoundingBox(69.5, 62.5, 24.5, -2.5)

@Composable
fun CommunityMapView(
    points: List<CommunityMapPoint>,
    modifier: Modifier = Modifier,
    height: Dp = 240.dp,
    fitToPoints: Boolean = false,
    onPointClick: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on context so recompositions reuse the same view, which the AndroidView factory then
    // returns.
    val mapView = remember(context) { createInteractiveMapView(context) }

    DisposableEffect(mapView) {
        onDispose { mapView.onDetach() }
    }

    // A new onPointClick lambda instance also reruns this effect, rebuilding the overlay.
    LaunchedEffect(mapView, points, fitToPoints, onPointClick) {
        applyCommunityPoints(mapView, points, fitToPoints, onPointClick)
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(18.dp)),
    )
}

// The user agent doubles as a marker that osmdroid has already been configured for this app.
private fun configureOsmdroidIfNeeded(context: Context) {
    val config = Configuration.getInstance()
    val userAgent = context.packageName
    // A matching user agent means the paths below were already set, so they are not reassigned.
    if (config.userAgentValue == userAgent) return
    config.userAgentValue = userAgent
    val basePath = File(context.cacheDir, "osmdroid")
    config.osmdroidBasePath = basePath
    config.osmdroidTileCache = File(basePath, "tiles")
}

private fun createInteractiveMapView(context: Context): MapView {
    configureOsmdroidIfNeeded(context)
    return MapView(context).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        controller.setZoom(4.0)
    }
}

private fun boundsFor(points: List<CommunityMapPoint>): BoundingBox {
    if (points.isEmpty()) return DEFAULT_BOX
    var minLat = points[0].lat
    var maxLat = points[0].lat
    var minLon = points[0].lon
    var maxLon = points[0].lon
    for (point in points) {
        if (point.lat < minLat) minLat = point.lat
        if (point.lat > maxLat) maxLat = point.lat
        if (point.lon < minLon) minLon = point.lon
        if (point.lon > maxLon) maxLon = point.lon
    }

    // The 1.6 factor pads the extent, with a 4-degree minimum. For latitudes 10 and 14 the span is
    // 6.4, so the box is 8.8 to 15.2. A single point gives span 0, raised to 4, so the box is ±2
    // degrees around it.
    val latSpan = ((maxLat - minLat) * 1.6).coerceAtLeast(4.0)
    val lonSpan = ((maxLon - minLon) * 1.6).coerceAtLeast(4.0)
    val centerLat = (minLat + maxLat) / 2.0
    val centerLon = (minLon + maxLon) / 2.0

    return BoundingBox(
        centerLat + latSpan / 2.0,
        centerLon + lonSpan / 2.0,
        centerLat - latSpan / 2.0,
        centerLon - lonSpan / 2.0,
    )
}

private fun applyCommunityPoints(
    mapView: MapView,
    points: List<CommunityMapPoint>,
    fitToPoints: Boolean,
    onPointClick: ((String) -> Unit)?,
) {
    // Removing the previous overlay first keeps repeated applications from stacking duplicate
    // dots.
    mapView.overlays.removeAll { it is CommunityDotsOverlay }
    mapView.overlays.add(CommunityDotsOverlay(mapView.context, points, onPointClick))

    val box = if (fitToPoints) boundsFor(points) else DEFAULT_BOX
    // Posted so the zoom runs later on the UI thread, after AndroidView has attached the view.
    mapView.post { mapView.zoomToBoundingBox(box, false) }
    mapView.invalidate()
}
