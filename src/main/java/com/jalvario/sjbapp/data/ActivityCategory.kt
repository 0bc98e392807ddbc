package com.jalvario.sjbapp.data

/** Activity kinds as the server names them in `category`; an unknown value reads as a walk. */
enum class ActivityCategory(val raw: String) {
    WALK("walk"),
    HIKE("hike"),
    RUN("run"),
    BIKE("bike");

    companion object {
        fun fromRaw(raw: String): ActivityCategory = entries.firstOrNull { it.raw == raw.lowercase() } ?: WALK
    }
}
