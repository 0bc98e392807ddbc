/*
 * Two-value enum marking which field, FROM or TO, is active.
 */
package com.jalvario.sjbapp.flights

enum class ActiveField { FROM, TO }
