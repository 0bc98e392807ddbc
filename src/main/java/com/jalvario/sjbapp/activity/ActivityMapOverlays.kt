package com.jalvario.sjbapp.activity

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.hypot
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Draws a filled dot with a white ring at [position]; radii are in dp. */
private fun Canvas.drawRingDot(mapView: MapView, position: GeoPoint, density: Float, fillColor: Int, radiusDp: Float) {
    val pixel = mapView.projection.toPixels(position, null)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor }
    drawCircle(pixel.x.toFloat(), pixel.y.toFloat(), (radiusDp + 3f) * density, ring)
    drawCircle(pixel.x.toFloat(), pixel.y.toFloat(), radiusDp * density, fill)
}

/** The recorder's current position on the live map. */
class CurrentLocationDotOverlay(context: Context, private val position: GeoPoint) : Overlay() {
    private val density = context.resources.displayMetrics.density

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        canvas.drawRingDot(mapView, position, density, Color.rgb(0x3E, 0x7C, 0xF2), 7f)
    }
}

/** The start (green) or end (red) of a saved track, in the colours of the profile's A/B badges. */
class EndpointDotOverlay(context: Context, private val point: GeoPoint, private val isStart: Boolean) : Overlay() {
    private val density = context.resources.displayMetrics.density

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        val color = if (isStart) Color.rgb(0x5C, 0x7A, 0x3A) else Color.rgb(0xB5, 0x50, 0x2E)
        canvas.drawRingDot(mapView, point, density, color, 6f)
    }
}

/** Photo thumbnails at their positions; a tap on one hands its index to [onTap]. */
class PhotoDotsOverlay(
    context: Context,
    val photos: List<ActivityMapPhoto>,
    private val onTap: (Int) -> Unit,
) : Overlay() {
    private val density = context.resources.displayMetrics.density
    private val halfSize = 16f * density
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        photos.forEach { photo ->
            val pixel = mapView.projection.toPixels(GeoPoint(photo.lat, photo.lon), null)
            val rect = RectF(pixel.x - halfSize, pixel.y - halfSize, pixel.x + halfSize, pixel.y + halfSize)
            canvas.drawBitmap(photo.thumbnail, null, rect, null)
            canvas.drawRect(rect, framePaint)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        val mv = mapView ?: return false
        val ev = e ?: return false
        // The nearest thumbnail within one and a half of its half size from the tap is the one hit.
        val (hit, distance) = photos.map { photo ->
            val pixel = mv.projection.toPixels(GeoPoint(photo.lat, photo.lon), null)
            photo to hypot(pixel.x - ev.x, pixel.y - ev.y)
        }.minByOrNull { it.second } ?: return false
        if (distance > halfSize * 1.5f) return false
        onTap(hit.index)
        return true
    }
}
