package com.jalvario.sjbapp.community

/**
 * Точка на карте сообщества: база или точка маршрута участника.
 */
data class CommunityMapPoint(
    val lat: Double,
    val lon: Double,
    /** Владелец точки, передаётся в колбэк нажатия. */
    val ownerId: String,
    /** Цвет точки — цвет владельца. */
    val colorArgb: Int,
    /** true — база, false — точка маршрута. */
    val isBase: Boolean,
)
