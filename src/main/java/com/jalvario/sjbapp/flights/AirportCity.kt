/*
 * Gives the airport's city, or cityRu when isEn is false, falling back to its code when null or
 * blank.
 */
package com.jalvario.sjbapp.flights

import com.jalvario.sjbapp.data.ApiAirport

internal fun airportCity(isEn: Boolean, airport: ApiAirport) = if (isEn) airport.city.orEmpty().ifBlank { airport.code } else airport.cityRu.orEmpty().ifBlank { airport.code }
