package com.jalvario.sjbapp.community

/**
 * Each place is exactly one of these two kinds.
 */
enum class PlaceKind {
    BASE,
    ROUTE
}
