/*
 * Serializable month and medal pair; an absent medal field decodes as null.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiMonthlyMedal(val month: Int, val medal: String? = null)
