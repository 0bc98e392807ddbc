/*
 * Draws community points as filled circles with a white outline on an osmdroid MapView, and turns
 * a single tap into the owner id of the nearest point. Each draw pass projects every point's
 * lat/lon to screen pixels; bases get a larger opaque dot and route points a smaller translucent
 * one. A tap projects the same points again and picks the closest one within a touch radius that
 * is wider than any dot.
 */
package com.jalvario.sjbapp.community

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import kotlin.math.sqrt
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// ===== Слой точек поверх карты (android.graphics API) =====

/**
 * Рисует поверх MapView круговые маркеры точек и ловит нажатия по ним.
 */
internal class CommunityDotsOverlay(
    context: Context,
    private val points: List<CommunityMapPoint>,
    // Колбэк нажатия по точке, получает ownerId её владельца.
    private val onPointClick: ((ownerId: String) -> Unit)?,
) : Overlay() {

    /**
     * Sizes are in dp and converted to pixels. With density 2.0, bases are 14px, route points 10px
     * and the touch radius 44px.
     */
    private val density = context.resources.displayMetrics.density
    private val baseRadiusPx = 7f * density
    private val routeRadiusPx = 5f * density
    // Радиус области нажатия — шире видимой точки.
    private val touchRadiusPx = 22f * density

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // osmdroid can call draw for a shadow pass too; skipping it keeps the dots from being
        // drawn twice.
        if (shadow) return
        val projection = mapView.projection
        for (point in points) {
            // The projection runs on every frame, so the dots follow panning and zooming.
            val screen = projection.toPixels(GeoPoint(point.lat, point.lon), null)
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // alpha is set after color because setting color also replaces alpha. Route points
                // get 255 × 0.6 = 153.
                color = point.colorArgb
                // Маршруты приглушеннее баз — акцент на базах,
                // но маршруты всё ещё видны и кликабельны.
                alpha = if (point.isBase) 0xFF else (0xFF * 0.6f).toInt()
                style = Paint.Style.FILL
            }
            val radius = if (point.isBase) baseRadiusPx else routeRadiusPx
            canvas.drawCircle(screen.x.toFloat(), screen.y.toFloat(), radius, fillPaint)
            // The stroke is drawn after the fill, so the white ring sits on top of the colored
            // dot.
            canvas.drawCircle(screen.x.toFloat(), screen.y.toFloat(), radius, strokePaint)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        // With no callback, or when no point is close enough, returning false leaves the tap to
        // the map and to other overlays.
        val callback = onPointClick ?: return false
        val closest = mapView?.let { map ->
            e?.let { event ->
                val projection = map.projection
                // Points farther than touchRadiusPx are dropped, and the nearest remaining one
                // wins. With density 1.0, taps 10px and 30px away from two points leave only the
                // first, since the limit is 22px.
                points
                    .map { point ->
                        val screen = projection.toPixels(GeoPoint(point.lat, point.lon), null)
                        val dx = screen.x - event.x
                        val dy = screen.y - event.y
                        point to sqrt(dx * dx + dy * dy)
                    }
                    .filter { (_, dist) -> dist <= touchRadiusPx }
                    .minByOrNull { (_, dist) -> dist }
            }
        } ?: return false
        val (tappedPoint, _) = closest
        // Returns true only after the callback runs, so the tap is consumed.
        return true.also { callback(tappedPoint.ownerId) }
    }
}
