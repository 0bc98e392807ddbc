/*
 * Immutable data class with generated equality that bundles an id, a PlaceKind, a city and three
 * nullable strings.
 */
package com.jalvario.sjbapp.community

internal data class PlaceEditTarget(
    val id: String,
    val kind: PlaceKind,
    val city: String,
    val transport: String?,
    val fromBaseId: String?,
    val fromRouteId: String?
)
