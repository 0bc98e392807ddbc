/*
 * Turns profile values into axis and label strings, and picks a rounded tick spacing for an axis;
 * each function stands alone, with no shared state.
 */
package com.jalvario.sjbapp.activity

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/** Axis/label formatters for the activity profile. */
internal object ActivityProfileFormat {

    fun meters(v: Double): String = "${v.roundToInt()} m"

    fun hoursMinutes(totalSeconds: Double): String {
        // Negative totals print as 00:00; seconds are dropped, not shown.
        val s = maxOf(0, totalSeconds.roundToInt())
        return "%02d:%02d".format(s / 3600, (s % 3600) / 60)
    }

    fun distanceTick(
        km: Double,
        kmUnit: String,
        mUnit: String,
    ): String = when {
        // Under 1 km it shows whole metres, e.g. 0.4567 → "457 m".
        km < 1.0 -> "${(km * 1000).roundToInt()} $mUnit"
        km < 10.0 -> "%.1f %s".format(km, kmUnit)
        else -> "%.0f %s".format(km, kmUnit)
    }

    /** Roughly [targetTicks] ticks across `[0, range]`, rounded to a 1/2/5·10^n step. */
    fun niceStep(
        range: Double,
        targetTicks: Double,
    ): Double {
        // Guards log10 against a zero or negative range.
        if (range <= 0) return 1.0
        val rough = range / targetTicks
        val magnitude = 10.0.pow(floor(log10(rough)))
        val residual = rough / magnitude
        // E.g. range 730, 5 ticks: rough 146, magnitude 100, residual 1.46 → 2, step 200.
        val nice = when {
            residual > 5 -> 10.0
            residual > 2 -> 5.0
            residual > 1 -> 2.0
            else -> 1.0
        }
        return nice * magnitude
    }
}
