package com.jalvario.sjbapp.notes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import com.jalvario.sjbapp.data.ApiNotesMapPoint
import kotlin.math.sqrt
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * The overview map's dots, one per note point (cities and places in their own colours); a tap
 * reports the nearest point within reach.
 */
internal class DotsOverlay(
    private val points: List<ApiNotesMapPoint>,
    private val onTap: (ApiNotesMapPoint) -> Unit,
) : Overlay() {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val cityPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = NotePlaceCategory.SEE.androidColor }
    private val placePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = NotePlaceCategory.EAT.androidColor }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        val projection = mapView.projection
        points.forEach { p ->
            val pixel = projection.toPixels(GeoPoint(p.lat, p.lon), null)
            canvas.drawCircle(pixel.x.toFloat(), pixel.y.toFloat(), 11f, if (p.isCity) cityPaint else placePaint)
            canvas.drawCircle(pixel.x.toFloat(), pixel.y.toFloat(), 11f, strokePaint)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        val mv = mapView ?: return false
        val ev = e ?: return false
        val tolerance = 24f * mv.resources.displayMetrics.density
        val target = points
            .map { p ->
                val pixel = mv.projection.toPixels(GeoPoint(p.lat, p.lon), null)
                val dx = pixel.x - ev.x
                val dy = pixel.y - ev.y
                p to sqrt(dx * dx + dy * dy)
            }
            .filter { it.second < tolerance }
            .minByOrNull { it.second }
            ?.first ?: return false
        onTap(target)
        return true
    }
}
