package com.jalvario.sjbapp.community

/**
 * The shown code gives each place exactly one of these two kinds.
 */
enum class PlaceKind {
    BASE,
    ROUTE
}
