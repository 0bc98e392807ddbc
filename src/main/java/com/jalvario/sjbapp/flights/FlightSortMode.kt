/*
 * Two sort orders, by price or by time; filter state starts with PRICE.
 */
package com.jalvario.sjbapp.flights

enum class FlightSortMode { PRICE, TIME }
