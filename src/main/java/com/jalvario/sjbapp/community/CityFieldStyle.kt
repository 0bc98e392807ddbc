package com.jalvario.sjbapp.community

/** Vzhľad textového vstupu pre výber mesta. */
enum class CityFieldStyle {
    /** Filled vstup. */
    FILLED,
    /** Outlined vstup. */
    BOXED,
    /** Holý vstup. */
    PLAIN;
}
