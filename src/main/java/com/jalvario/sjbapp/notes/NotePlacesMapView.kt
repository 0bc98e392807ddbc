/*
 * Shows note places as coloured dots on an osmdroid map inside a card, with a detail row for the
 * tapped dot and a legend of categories. NotePlacesMapCard builds points either from one
 * placePoint or from four category lists, and passes the flat list to NotePlacesMapView. That view
 * creates one MapView per context and sets osmdroid's user agent and cache paths when needed. Each
 * time the points change, it replaces the PlaceDotsOverlay and zooms to fit. Taps come back
 * through the overlay callback into the card's selected state, and the map is detached when it
 * leaves composition.
 */
package com.jalvario.sjbapp.notes

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvario.sjbapp.data.ApiPlaceEntry
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.settings.LocalAppSettings
import com.jalvario.sjbapp.ui.common.openExternally
import com.jalvario.sjbapp.ui.theme.AppTheme
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

@Composable
fun NotePlacesMapCard(
    settings: AppSettings,
    airport: List<ApiPlaceEntry> = emptyList(),
    see: List<ApiPlaceEntry> = emptyList(),
    stay: List<ApiPlaceEntry> = emptyList(),
    eat: List<ApiPlaceEntry> = emptyList(),
    placePoint: NotePlacePoint? = null,
) {
    val context = LocalContext.current
    // A non-null placePoint wins. The four lists are then ignored, and the legend below is not
    // shown.
    val pointsByCategory = if (placePoint != null) {
        listOf(NotePlaceCategory.PLACE to listOf(placePoint))
    } else {
        listOf(
            NotePlaceCategory.AIRPORT to airport,
            NotePlaceCategory.SEE to see,
            NotePlaceCategory.STAY to stay,
            NotePlaceCategory.EAT to eat,
        ).mapNotNull { (category, entries) ->
            val points = entries.mapNotNull { entry ->
                val lat = entry.lat; val lon = entry.lon
                // An entry missing either coordinate is skipped. A category left with no points is
                // dropped entirely, so it gets no legend row.
                if (lat != null && lon != null)
                    NotePlacePoint(entry.name.orEmpty(), entry.mapsUrl, lat, lon, category)
                else null
            }
            if (points.isEmpty()) null else category to points
        }
    }

    val allPoints = pointsByCategory.flatMap { it.second }
    // This returns before anything is remembered, so the card renders nothing at all when no entry
    // has coordinates.
    if (allPoints.isEmpty()) return
    // Map taps set this and the close button clears it. It has no remember key, so it is not reset
    // when the point lists change.
    var selected by remember { mutableStateOf<NotePlacePoint?>(null) }

    Column(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(16.dp)),
    ) {
        NotePlacesMapView(allPoints, onPointClick = { selected = it })
        selected?.let { point ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(point.name, color = AppTheme.colors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    // The "Map point" link appears only when mapsUrl is present and not empty, and
                    // it opens that URL outside the app.
                    point.mapsUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                        Text(
                            "📍 ${settings.t("Точка на карте", "Map point", "Punkts kartē")}",
                            color = AppTheme.colors.accentRust,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { openExternally(context, url) },
                        )
                    }
                }
                IconButton(onClick = { selected = null }) {
                    NotePlacesCloseIcon()
                }
            }
        }
        if (placePoint == null) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                pointsByCategory.forEach { (category, _) ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.size(9.dp).background(category.composeColor, CircleShape))
                        Text(category.label(settings), color = AppTheme.colors.inkSecondary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

@Composable
fun NotePlacesMapView(
    points: List<NotePlacePoint>,
    onPointClick: (NotePlacePoint) -> Unit = {},
) {
    val context = LocalContext.current
    // The overlay callback is built inside the effect below. Reading through rememberUpdatedState
    // lets it reach the latest onPointClick without restarting the effect.
    val currentOnPointClick by rememberUpdatedState(onPointClick)
    // The MapView is created once per context and reused across recompositions. The AndroidView
    // factory only hands back this instance.
    val mapView = remember(context) {
        createNotePlacesMapView(context)
    }

    DisposableEffect(mapView) {
        onDispose {
            // onDetach runs when this composable leaves composition or a new context replaces the
            // map.
            mapView.onDetach()
        }
    }

    // This re-runs whenever the points list changes by equality, so the overlay and zoom are
    // redone for each new set.
    LaunchedEffect(mapView, points) {
        applyPlacePoints(mapView, points) { clicked ->
            currentOnPointClick(clicked)
        }
    }

    AndroidView(
        factory = { mapView },
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
    )
}

private fun configureNotePlacesOsmdroid(context: Context) {
    val config = Configuration.getInstance()
    val userAgent = context.packageName
    // Settings are written only when the stored user agent differs from the package name, so later
    // maps skip this. Tiles are cached under the app cache dir in osmdroid/tiles.
    if (config.userAgentValue != userAgent) {
        config.userAgentValue = userAgent
        val basePath = File(context.cacheDir, "osmdroid")
        config.osmdroidBasePath = basePath
        config.osmdroidTileCache = File(basePath, "tiles")
    }
}

private fun createNotePlacesMapView(context: Context): MapView {
    configureNotePlacesOsmdroid(context)
    return MapView(context).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
        isClickable = true
        isFocusable = true
    }
}

private fun applyPlacePoints(
    mapView: MapView,
    points: List<NotePlacePoint>,
    onPointClick: (NotePlacePoint) -> Unit,
) {
    // Only earlier dot overlays are removed, so repeated calls do not stack dots. Any other
    // overlays stay.
    mapView.overlays.removeAll { it is PlaceDotsOverlay }
    mapView.overlays.add(PlaceDotsOverlay(points, onPointClick))

    if (points.isNotEmpty()) {
        if (points.size == 1) {
            val point = points.first()
            // A single point gets a box of ±0.01 degrees. For example, lat 56.95 gives a box from
            // 56.94 to 56.96.
            val delta = 0.01
            val boundingBox = BoundingBox(
                point.lat + delta,
                point.lon + delta,
                point.lat - delta,
                point.lon - delta,
            )
            // The zoom is posted to run later on the UI thread instead of inline. This gives the
            // view a chance to be laid out first.
            mapView.post { mapView.zoomToBoundingBox(boundingBox, false) }
        } else {
            val minLat = points.minOf { it.lat }
            val maxLat = points.maxOf { it.lat }
            val minLon = points.minOf { it.lon }
            val maxLon = points.maxOf { it.lon }
            // Each span is at least 0.006 degrees so tightly grouped points don't zoom in too far.
            // Each side is then padded by 35% of the span. Example: lats from 56.90 to 56.96 give
            // a span of 0.06 and padding of 0.021, so the box runs from 56.879 to 56.981.
            val latSpan = (maxLat - minLat).coerceAtLeast(0.006)
            val lonSpan = (maxLon - minLon).coerceAtLeast(0.006)
            val pad = 0.35
            val boundingBox = BoundingBox(
                maxLat + latSpan * pad,
                maxLon + lonSpan * pad,
                minLat - latSpan * pad,
                minLon - lonSpan * pad,
            )
            mapView.post { mapView.zoomToBoundingBox(boundingBox, false) }
        }
    }
    // Forces a redraw so the new overlay shows even before the posted zoom runs.
    mapView.invalidate()
}

@Composable
private fun NotePlacesCloseIcon() {
    // The description is localized through LocalAppSettings, not through the settings passed to
    // the card.
    Icon(
        Icons.Filled.Close,
        contentDescription = LocalAppSettings.current.t("Закрыть", "Close", "Aizvērt"),
        tint = AppTheme.colors.inkSecondary,
    )
}
