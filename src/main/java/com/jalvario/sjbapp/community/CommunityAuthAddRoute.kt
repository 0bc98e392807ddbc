/*
 * Packs a place query with its starting base id, starting route id and transport into one request
 * for the service's addRoute call.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiPlaceQueryRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse

suspend fun addRoute(query: String, fromBaseId: String, fromRouteId: String, transport: String, token: String): ApiPlaceSearchResponse =
    ApiClient.service.addRoute(token, ApiPlaceQueryRequest(query, fromBaseId, fromRouteId, transport))
