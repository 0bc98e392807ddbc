/*
 * Shows activity GPS tracks on osmdroid maps inside Compose. Each composable creates one MapView
 * per context through baseMapView, shows it with AndroidView and calls onDetach when it leaves
 * composition. A LaunchedEffect rebuilds the overlays whenever its inputs change. The live view
 * draws the raw track, puts a dot on the newest point and pans to it. The track view uses
 * map-matched geometry when it has any, otherwise a Chaikin-smoothed line. It then adds endpoint
 * and photo dots and fits the camera to a padded box.
 */
package com.jalvario.sjbapp.activity

import android.content.Context
import android.graphics.Paint
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvario.sjbapp.data.ApiActivityMatchedPoint
import com.jalvario.sjbapp.data.ApiActivityPoint
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

private fun configureOsmdroidIfNeeded(context: Context) {
    val config = Configuration.getInstance()
    val userAgent = context.packageName
    // The package name also marks that setup has already run, so the cache paths are written only
    // while the shared user agent differs from it.
    if (config.userAgentValue != userAgent) {
        config.userAgentValue = userAgent
        val basePath = File(context.cacheDir, "osmdroid")
        config.osmdroidBasePath = basePath
        config.osmdroidTileCache = File(basePath, "tiles")
    }
}

private fun baseMapView(context: Context): MapView {
    configureOsmdroidIfNeeded(context)
    return MapView(context).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
    }
}

private fun List<ApiActivityPoint>.toGeoPoints(): List<GeoPoint> = map { point ->
    GeoPoint(point.lat, point.lon)
}

/** Chaikin corner-cutting — procedural smoothing fallback when no map-matched geometry. */
private fun chaikinSmooth(points: List<GeoPoint>, iterations: Int): List<GeoPoint> {
    var pts = points
    repeat(iterations) {
        // With fewer than three points this pass leaves the list as it is; return@repeat skips
        // only the current pass.
        if (pts.size < 3) return@repeat
        // Each pass turns n points into 2n: the first point, two per segment, then the last point.
        // Two passes over three points give 6 and then 12 points.
        val out = ArrayList<GeoPoint>(pts.size * 2)
        out.add(pts.first())
        for (i in 0 until pts.size - 1) {
            val p0 = pts[i]
            val p1 = pts[i + 1]
            // These are the points a quarter and three quarters along the segment. For latitudes 0
            // and 4 they are 1.0 and 3.0.
            out.add(GeoPoint(0.75 * p0.latitude + 0.25 * p1.latitude, 0.75 * p0.longitude + 0.25 * p1.longitude))
            out.add(GeoPoint(0.25 * p0.latitude + 0.75 * p1.latitude, 0.25 * p0.longitude + 0.75 * p1.longitude))
        }
        out.add(pts.last())
        pts = out
    }
    return pts
}

private fun trackPolyline(mapView: MapView, geoPoints: List<GeoPoint>, colorArgb: Int) = Polyline(mapView).apply {
    val density = mapView.resources.displayMetrics.density
    outlinePaint.color = colorArgb
    // This is 5 dp in pixels, so a density of 2.0 gives a 10 px stroke.
    outlinePaint.strokeWidth = 5f * density
    outlinePaint.strokeCap = Paint.Cap.ROUND
    outlinePaint.strokeJoin = Paint.Join.ROUND
    setPoints(geoPoints)
}

@Composable
fun ActivityLiveMapView(
    points: List<ApiActivityPoint>,
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = 260.dp,
) {
    val context = LocalContext.current
    // Because it is remembered by context, recomposition reuses the same MapView. The AndroidView
    // factory returns it, and zoom 17 is set once here.
    val mapView = remember(context) { baseMapView(context).apply { controller.setZoom(17.0) } }
    val colorArgb = remember(color) { color.toArgb() }

    DisposableEffect(mapView) {
        onDispose { mapView.onDetach() }
    }

    LaunchedEffect(mapView, points, colorArgb) {
        // Only the polyline and the dot from earlier runs are removed, so any other overlays stay.
        mapView.overlays.removeAll { it is Polyline || it is CurrentLocationDotOverlay }
        // A single point draws no line, but it still gets the location dot below.
        if (points.size >= 2) {
            mapView.overlays.add(trackPolyline(mapView, points.toGeoPoints(), colorArgb))
        }
        points.lastOrNull()?.let { last ->
            val position = GeoPoint(last.lat, last.lon)
            mapView.overlays.add(CurrentLocationDotOverlay(mapView.context, position))
            mapView.controller.animateTo(position)
        }
        mapView.invalidate()
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(18.dp)),
    )
}

@Composable
fun ActivityTrackMapView(
    points: List<ApiActivityPoint>,
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = 220.dp,
    matchedPoints: List<ApiActivityMatchedPoint>? = null,
    photos: List<ActivityMapPhoto> = emptyList(),
    onPhotoClick: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    val mapView = remember(context) { baseMapView(context) }
    val colorArgb = remember(color) { color.toArgb() }

    DisposableEffect(mapView) {
        onDispose { mapView.onDetach() }
    }

    LaunchedEffect(mapView, points, matchedPoints, colorArgb, photos) {
        // Every overlay is cleared because all of them are added again below.
        mapView.overlays.clear()
        if (points.size >= 2) {
            val rawPoints = points.toGeoPoints()
            // Matched geometry is used only when it has at least two points. Otherwise the raw
            // track gets two smoothing passes.
            val lineGeoPoints = if (matchedPoints != null && matchedPoints.size >= 2) {
                matchedPoints.map { GeoPoint(it.lat, it.lon) }
            } else {
                chaikinSmooth(rawPoints, iterations = 2)
            }
            mapView.overlays.add(trackPolyline(mapView, lineGeoPoints, colorArgb))
            // The endpoint dots always sit on the raw first and last fixes, even when the drawn
            // line comes from matched points.
            mapView.overlays.add(EndpointDotOverlay(mapView.context, rawPoints.first(), isStart = true))
            mapView.overlays.add(EndpointDotOverlay(mapView.context, rawPoints.last(), isStart = false))

            if (photos.isNotEmpty()) {
                // Taps pass the photo index on, and they do nothing when onPhotoClick is null.
                mapView.overlays.add(
                    PhotoDotsOverlay(mapView.context, photos) { index -> onPhotoClick?.invoke(index) },
                )
            }

            // The raw endpoints are added so the dots stay inside the fitted area, even where the
            // line does not reach them.
            val geoPoints = lineGeoPoints + listOf(rawPoints.first(), rawPoints.last())
            val lats = geoPoints.map { it.latitude }
            val lons = geoPoints.map { it.longitude }
            // Padding is 1.4 times the span, with a minimum of 0.01 degrees. Latitudes 40.00 to
            // 40.10 give a pad of 0.14 around a centre of 40.05, so the box runs from 39.98 to
            // 40.12.
            val latPad = ((lats.max() - lats.min()) * 1.4).coerceAtLeast(0.01)
            val lonPad = ((lons.max() - lons.min()) * 1.4).coerceAtLeast(0.01)
            val centerLat = (lats.min() + lats.max()) / 2.0
            val centerLon = (lons.min() + lons.max()) / 2.0
            val box = BoundingBox(
                centerLat + latPad / 2.0,
                centerLon + lonPad / 2.0,
                centerLat - latPad / 2.0,
                centerLon - lonPad / 2.0,
            )
            // Posting puts the zoom on the view's message queue instead of running it inside the
            // effect.
            mapView.post { mapView.zoomToBoundingBox(box, false) }
        }
        // The map is redrawn even when the track has fewer than two points, so overlays cleared
        // above disappear from the screen.
        mapView.invalidate()
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(18.dp)),
    )
}
