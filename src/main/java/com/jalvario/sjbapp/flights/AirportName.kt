/*
 * Gives the airport's name, or nameRu when isEn is false, falling back to its code when null or
 * blank.
 */
package com.jalvario.sjbapp.flights

import com.jalvario.sjbapp.data.ApiAirport

internal fun airportName(isEn: Boolean, airport: ApiAirport) = if (isEn) airport.name.orEmpty().ifBlank { airport.code } else airport.nameRu.orEmpty().ifBlank { airport.code }
