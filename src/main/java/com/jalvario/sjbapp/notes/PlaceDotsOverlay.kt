/*
 * Draws every place point on an osmdroid map as a category-coloured dot with a white ring, and
 * turns single taps into a callback. The draw and tap code both project latitude and longitude to
 * screen pixels through the map's current projection, so the dots and their hit areas follow
 * panning and zooming. A tap selects the closest point inside a density-scaled radius, or none at
 * all.
 */
package com.jalvario.sjbapp.notes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent

import kotlin.math.sqrt

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Кастомный overlay, рисующий цветные точки для каждого [NotePlacePoint] и принимающий тапы
 * по ближайшей точке.
 */
internal class PlaceDotsOverlay(
    private val points: List<NotePlacePoint>,
    private val onTap: (NotePlacePoint) -> Unit
) : Overlay() {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    /**
     * One fill paint per category is built once. Because every enum entry is mapped, getValue in
     * draw cannot miss a key.
     */
    private val fillPaintByCategory: Map<NotePlaceCategory, Paint> =
        NotePlaceCategory.entries.associateWith { category ->
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = category.androidColor
                style = Paint.Style.FILL
            }
        }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // The shadow pass is skipped, so each dot is drawn only once per frame.
        if (shadow) return
        val projection = mapView.projection
        points.forEach { p ->
            val pixel = projection.toPixels(GeoPoint(p.lat, p.lon), null)
            val fill = fillPaintByCategory.getValue(p.category)
            // Fill first, then the stroke at the same 13px radius, so the white ring sits on top
            // of the colour.
            canvas.drawCircle(pixel.x.toFloat(), pixel.y.toFloat(), 13f, fill)
            canvas.drawCircle(pixel.x.toFloat(), pixel.y.toFloat(), 13f, strokePaint)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        val mv = mapView ?: return false
        val ev = e ?: return false
        val projection = mv.projection
        // A radius of 24dp in pixels. At density 2.0 it is 48px.
        val tolerance = 24f * mv.resources.displayMetrics.density
        var best: NotePlacePoint? = null
        var bestDistance = Float.MAX_VALUE
        for (p in points) {
            val pixel = projection.toPixels(GeoPoint(p.lat, p.lon), null)
            val dx = pixel.x - ev.x
            val dy = pixel.y - ev.y
            val d = sqrt(dx * dx + dy * dy)
            // Strict comparisons mean a tie keeps the earlier point in the list.
            if (d < tolerance && d < bestDistance) {
                bestDistance = d
                best = p
            }
        }
        // Returning false when nothing is hit lets the map and other overlays handle the tap.
        val target = best ?: return false
        onTap(target)
        return true
    }
}
