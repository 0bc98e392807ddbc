/*
 * One serializable map user: id, name and color must be present, while absent bases or routes
 * decode as empty lists.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiMapUser(
    val id: String,
    val name: String,
    val color: String,
    val bases: List<ApiMapPlace> = emptyList(),
    val routes: List<ApiMapPlace> = emptyList()
)
