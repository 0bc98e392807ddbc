package com.jalvario.sjbapp.notes

import androidx.compose.ui.graphics.Color
import com.jalvario.sjbapp.settings.AppSettings

/** The kinds of a note's places, each with its dot colour and its name in the three languages. */
enum class NotePlaceCategory(private val argb: Long, private val ru: String, private val en: String, private val lv: String) {
    AIRPORT(0xFF4A6FA5, "Аэропорт", "Airport", "Lidosta"),
    SEE(0xFFD1603D, "Что посмотреть", "What to see", "Ko apskatīt"),
    STAY(0xFF7B5EA7, "Где жить", "Where to stay", "Kur apmesties"),
    EAT(0xFF3C9D5D, "Где поесть", "Where to eat", "Kur paēst"),
    PLACE(0xFFB5532F, "Место", "Place", "Vieta");

    val composeColor: Color get() = Color(argb)
    /**
     * Keeps the low 32 bits, so 0xFF4A6FA5 becomes the negative Int that Android uses for an
     * opaque ARGB colour.
     */
    val androidColor: Int get() = argb.toInt()

    fun label(settings: AppSettings): String = settings.t(ru, en, lv)
}
