package com.jalvario.sjbapp.activity

import com.jalvario.sjbapp.data.ApiActivityPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The data/metrics layer behind the elevation/speed profile: it holds the derived,
 * *smoothed* series (cumulative distance, smoothed elevation, instantaneous +
 * smoothed speed) and computes every range-dependent stat (hill climbed/descended,
 * highest/lowest, avg speed, moving/elapsed time).
 */
class ActivityProfileSeries(points: List<ApiActivityPoint>) {

    /** Cumulative ground distance at each point (km). */
    val distKm: List<Double>

    /** Total point count (used to clamp ranges to indices). */
    val n: Int

    /** Smoothed elevation at each point. */
    val eleSmooth: List<Double>
    val hasElevation: Boolean

    /** Time series (empty unless [hasTime]). */
    val timeS: List<Double>
    /**
     * Speed values are in km/h, one per point; index 0 is always 0.
     */
    val speedRaw: List<Double>
    val speedSmooth: List<Double>
    val hasTime: Boolean

    init {
        n = points.size

        // Cumulative ground distance.
        val dist = DoubleArray(n)
        for (i in 1 until n) {
            dist[i] = dist[i - 1] + haversineKm(points[i-1].lat, points[i-1].lon, points[i].lat, points[i].lon)
        }
        distKm = dist.toList()

        // Elevation: fill GPS gaps by carrying values forward (then backward for any
        // leading gap), then smooth to strip sensor noise.
        hasElevation = points.any { it.ele != null }
        // Elevation is smoothed with a 5-point centred window, which shrinks at the ends of the
        // list.
        eleSmooth = if (hasElevation) movingAverage(fillGaps(points.map { it.ele }), 5) else emptyList()

        // Time / speed. Only usable when every point has a timestamp and the last one
        // is above zero.
        hasTime = points.isNotEmpty() && points.all { it.t != null } && (points.last().t ?: 0.0) > 0.0
        if (hasTime) {
            val t = points.map { it.t ?: 0.0 }
            timeS = t
            val speed = DoubleArray(n)
            for (i in 1 until n) {
                val dt = t[i] - t[i - 1]
                // A step with zero or backwards time repeats the previous speed, which avoids
                // dividing by zero.
                speed[i] = if (dt > 0) (dist[i] - dist[i - 1]) / (dt / 3600.0) else speed[i - 1]
            }
            speedRaw = speed.toList()
            // Speed is smoothed with a wider 7-point window than elevation.
            speedSmooth = movingAverage(speedRaw, 7)
        } else {
            timeS = emptyList()
            speedRaw = emptyList()
            speedSmooth = emptyList()
        }
    }

    // ---- Range-dependent stats (whole series when [range] is null) -------------

    /** Clamps/orders a range to inclusive data-index bounds, or the full span. */
    private fun clamp(range: IntRange?): Pair<Int, Int> {
        // With no points this yields 0 to 0, so callers must still guard against empty series.
        if (range == null) return 0 to maxOf(0, n - 1)
        val a = range.first.coerceIn(0, maxOf(0, n - 1))
        val b = range.last.coerceIn(0, maxOf(0, n - 1))
        // A reversed selection is swapped, so a drag in either direction gives the same stats.
        return if (a <= b) a to b else b to a
    }

    /** Cumulative positive elevation change over [range]. */
    fun elevationUphill(range: IntRange?): Double {
        val (a, b) = clamp(range)
        if (a >= b || eleSmooth.isEmpty()) return 0.0
        var up = 0.0
        // Only rises are summed, so a fall never cancels a climb. Example: 100, 110, 105, 115
        // gives 20 m.
        for (i in (a + 1)..b) up += maxOf(0.0, eleSmooth[i] - eleSmooth[i - 1])
        return up
    }

    /** Cumulative elevation descended over [range]. */
    fun elevationDownhill(range: IntRange?): Double {
        val (a, b) = clamp(range)
        if (a >= b || eleSmooth.isEmpty()) return 0.0
        var down = 0.0
        for (i in (a + 1)..b) down += maxOf(0.0, eleSmooth[i - 1] - eleSmooth[i])
        return down
    }

    fun elevationHighest(range: IntRange?): Double {
        val (a, b) = clamp(range)
        if (eleSmooth.isEmpty()) return 0.0
        // The bounds are inclusive, hence b + 1 for the exclusive end of subList.
        return eleSmooth.subList(a, b + 1).max()
    }

    fun elevationLowest(range: IntRange?): Double {
        val (a, b) = clamp(range)
        if (eleSmooth.isEmpty()) return 0.0
        return eleSmooth.subList(a, b + 1).min()
    }

    /** Average speed (km/h) over the time for [range] = distance covered ÷ elapsed
     *  time. Uses elapsed (not moving) time so every stop counts against it. */
    fun avgSpeed(range: IntRange?): Double {
        val (a, b) = clamp(range)
        if (timeS.isEmpty() || distKm.isEmpty()) return 0.0
        val dt = timeS[b] - timeS[a]
        if (dt <= 0) return 0.0
        return (distKm[b] - distKm[a]) / (dt / 3600.0)
    }

    /** Moving time = elapsed time over [range] minus time standing still. A step
     *  counts as moving when its instantaneous (unsmoothed) speed tops 0.5 km/h. */
    fun movingTime(range: IntRange?): Double {
        val (a, b) = clamp(range)
        if (a >= b || timeS.isEmpty()) return 0.0
        var moving = 0.0
        for (i in (a + 1)..b) {
            val dt = timeS[i] - timeS[i - 1]
            // The raw speed at index i describes the step from i - 1 to i, so each step's duration
            // is judged by its own speed.
            if (speedRaw[i] > 0.5) moving += dt
        }
        return moving
    }

    /** Elapsed time over [range] (stops included). */
    fun elapsedTime(range: IntRange?): Double {
        val (a, b) = clamp(range)
        if (timeS.isEmpty()) return 0.0
        return timeS[b] - timeS[a]
    }

    companion object {
        private fun haversineKm(
            lat1: Double, lon1: Double,
            lat2: Double, lon2: Double,
        ): Double {
            val r = 6371.0
            val dLat = (lat2 - lat1) * PI / 180.0
            val dLon = (lon2 - lon1) * PI / 180.0
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(lat1 * PI / 180.0) * cos(PI * lat2 / 180.0) * sin(dLon / 2) * sin(dLon / 2)
            // Great-circle distance on a 6371 km sphere; one degree of latitude is about 111.2 km.
            return 2 * r * atan2(sqrt(a), sqrt(1 - a))
        }

        /** Fills null gaps by carrying the last known value forward, then backward for
         *  any leading nulls. Assumes at least one non-null value. */
        private fun fillGaps(values: List<Double?>): List<Double> {
            val out = values.toMutableList()
            var last: Double? = null
            for (i in out.indices) {
                // The forward pass carries the last known value over each gap. Example: null, 5,
                // null, 7 becomes null, 5, 5, 7.
                if (out[i] == null) out[i] = last else last = out[i]
            }
            last = null
            for (i in out.indices.reversed()) {
                // The backward pass fills only the leading nulls from the first known value, so
                // the example ends as 5, 5, 5, 7.
                if (out[i] == null) out[i] = last else last = out[i]
            }
            return out.map { it ?: 0.0 }
        }

        private fun movingAverage(
            values: List<Double>,
            window: Int,
        ): List<Double> {
            if (values.isEmpty()) return emptyList()
            // The window is centred with half on each side. An even window behaves like the next
            // odd one.
            val half = window / 2
            return List(values.size) { i ->
                val from = maxOf(0, i - half)
                val to = minOf(values.size - 1, i + half)
                if (from <= to) {
                    var sum = 0.0
                    var c = 0
                    for (k in from..to) {
                        sum += values[k]
                        c++
                    }
                    if (c > 0) sum / c else values[i]
                } else {
                    values[i]
                }
            }
        }
    }
}
