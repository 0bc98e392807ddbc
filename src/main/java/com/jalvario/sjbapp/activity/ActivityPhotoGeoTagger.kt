package com.jalvario.sjbapp.activity

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.jalvario.sjbapp.data.ApiActivityPoint
import kotlin.math.abs

/**
 * Decides where a photo belongs on the map.
 *
 * Priority:
 *  1. the photo's own embedded EXIF GPS (most accurate),
 *  2. else the point on the recorded [points] that timed closest to the shot
 *     (only when the photo carries a capture date),
 *  3. else null.
 */
object ActivityPhotoGeoTagger {

    // How far a photo's capture time may sit from the recorded track and still be
    // treated as taken "along" it.
    private const val TIME_MATCH_TOLERANCE_SECONDS = 120.0

    /**
     * Embedded GPS (if any) → else the nearest recorded point by capture time →
     * null. [trackStart] is the recording's start time in epoch milliseconds.
     */
    fun locate(
        context: Context,
        uri: Uri,
        trackStart: Long?,
        points: List<ApiActivityPoint>,
    ): Pair<Double, Double>? {
        // Any failure to open or parse the stream (missing file, revoked permission, malformed
        // image) ends the lookup with null, not an exception.
        val exif = try {
            context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
        } catch (e: Exception) {
            null
        } ?: return null

        // Embedded coordinates win outright, so no time matching is attempted for a photo that
        // carries its own GPS.
        exif.latLong?.let { (lat, lon) -> return lat to lon }

        if (trackStart != null) {
            // The original capture time is preferred; the general date tag is only the fallback
            // when that is absent.
            val shotAt = exif.dateTimeOriginal ?: exif.dateTime
            if (shotAt != null) return nearestTrackPoint(shotAt, trackStart, points)
        }
        return null
    }

    private fun nearestTrackPoint(
        shotAtMillis: Long,
        trackStartMillis: Long,
        points: List<ApiActivityPoint>,
    ): Pair<Double, Double>? {
        if (points.isEmpty()) return null
        // The offset is in seconds from the recording start, the same scale as point timestamps.
        // Example: a shot 90 000 ms after the start gives 90.0.
        val offsetSeconds = (shotAtMillis - trackStartMillis) / 1000.0
        val trackEnd = points.mapNotNull { it.t }.maxOrNull() ?: 0.0
        // The photo is rejected if it was taken more than the tolerance before the start or after
        // the last timestamp. With a last timestamp of 3600 s, offsets from -120 to 3720 are
        // accepted.
        if (offsetSeconds < -TIME_MATCH_TOLERANCE_SECONDS ||
            offsetSeconds > trackEnd + TIME_MATCH_TOLERANCE_SECONDS
        ) return null // shot well outside the recording → no time-correlation
        // Points without a timestamp are skipped; if none has one, the result is null.
        val closest = points
            .mapNotNull { p -> p.t?.let { t -> abs(t - offsetSeconds) to p } }
            .minByOrNull { it.first }?.second ?: return null
        return closest.lat to closest.lon
    }
}
