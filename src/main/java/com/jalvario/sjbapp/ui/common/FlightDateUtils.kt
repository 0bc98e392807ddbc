/*
 * Turns the API's date-time strings, shaped like "2026-04-16T04:00", into labels and numbers for
 * the UI. It slices them by fixed character positions: the first ten characters are the date and
 * the last five are the time. Labels come in English, Latvian or Russian, and any other language
 * code falls back to Russian. Each Boolean overload maps true to English and false to Russian.
 * Malformed input yields fallbacks such as "--:--", null or 0 rather than throwing.
 */
package com.jalvario.sjbapp.ui.common

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Shared date/time formatting helpers.
 */
object FlightDateUtils {

    private val apiDateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    fun apiDateString(date: LocalDate): String = date.format(apiDateFormatter)

    /** Time from "yyyy-MM-ddTHH:mm" portion of API string. */
    fun timeOnly(raw: String?): String =
        if (raw != null && raw.length >= 16) raw.takeLast(5) else "--:--"

    /** "2026-04-16T04:00" -> "2026-04-16". */
    fun dateOnlyIso(raw: String?): String? =
        if (raw != null && raw.length >= 10) raw.take(10) else null

    /** ISO date only -> human readable date. */
    fun shortDate(isoDateOnly: String?, langCode: String): String {
        if (isoDateOnly == null) return ""
        val date = try {
            LocalDate.parse(isoDateOnly, apiDateFormatter)
        } catch (_: Exception) {
            // A date that fails to parse is shown as the raw text instead of an empty label.
            return isoDateOnly
        }

        val isEn = langCode == "en"
        val locale = when (langCode) {
            "en" -> Locale.ENGLISH
            "lv" -> Locale("lv")
            else -> Locale("ru")
        }
        // The month name is lowercased first so Latvian and Russian read day-then-month in lower
        // case. The English branch capitalises it again, so 2026-04-16 gives "Apr 16" in English.
        var monthShort = date.month.getDisplayName(TextStyle.SHORT, locale)
            .replaceFirstChar { it.lowercase(locale) }

        return if (isEn) {
            monthShort = monthShort.replaceFirstChar { it.uppercase(locale) }
            "$monthShort ${date.dayOfMonth}"
        } else {
            "${date.dayOfMonth} $monthShort"
        }
    }

    /** ISO date only -> human readable date. */
    fun shortDate(isoDateOnly: String?, isEn: Boolean): String =
        shortDate(isoDateOnly, if (isEn) "en" else "ru")

    /** Short "date, time" label, or "--:--" when the raw value is too short. */
    fun shortDateTime(raw: String?, langCode: String): String {
        // This matches the length check in timeOnly, so both the date part and the time part exist
        // before they are joined.
        if (raw == null || raw.length < 16) return "--:--"
        return "${shortDate(dateOnlyIso(raw), langCode)}, ${timeOnly(raw)}"
    }

    /** Short "date, time" label, or "--:--" when the raw value is too short. */
    fun shortDateTime(raw: String?, isEn: Boolean): String =
        shortDateTime(raw, if (isEn) "en" else "ru")

    fun daysBetween(startIso: String?, targetIso: String?): Int? {
        // Equal strings, a zero-day gap or unparseable dates all give null, so callers show no day
        // offset. From 2026-04-16 to 2026-04-18 gives 2, and a target date earlier than the start
        // gives a negative number.
        if (startIso == null || targetIso == null || startIso == targetIso) return null
        return try {
            val start = LocalDate.parse(startIso, apiDateFormatter)
            val end = LocalDate.parse(targetIso, apiDateFormatter)
            val diff = ChronoUnit.DAYS.between(start, end).toInt()
            if (diff == 0) null else diff
        } catch (_: Exception) {
            null
        }
    }

    fun minutesOfDay(raw: String?): Int {
        if (raw == null || raw.length < 16) return 0
        // "2026-04-16T04:30" splits into "04" and "30", giving 270. Any malformed value gives 0,
        // which looks the same as midnight.
        val t = raw.takeLast(5).split(":")
        if (t.size != 2) return 0
        val h = t[0].toIntOrNull() ?: return 0
        val m = t[1].toIntOrNull() ?: return 0
        return h * 60 + m
    }

    /**
     * Integer division and remainder split the total, so 135 minutes gives "2h 15m" in English.
     */
    fun hoursMinutesLabel(totalMinutes: Int, langCode: String): String {
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return when (langCode) {
            "en" -> "${h}h ${m}m"
            "lv" -> "${h}st ${m}min"
            else -> "${h}ч ${m}мин"

        }
    }

    fun hoursMinutesLabel(totalMinutes: Int, isEn: Boolean): String =
        hoursMinutesLabel(totalMinutes, if (isEn) "en" else "ru")
}
