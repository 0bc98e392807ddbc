/*
 * Sends a new query for the base with this id to the service's editBase call; unlike addRoute,
 * only the query goes into the request.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiPlaceQueryRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse

suspend fun editBase(id: String, query: String, token: String): ApiPlaceSearchResponse =
    ApiClient.service.editBase(token, id, ApiPlaceQueryRequest(query))
