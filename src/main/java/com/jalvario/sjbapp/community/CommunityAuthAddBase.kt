/*
 * Sends a place query and the caller's token to the service's addBase call and returns its search
 * response.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiPlaceQueryRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse

suspend fun addBase(query: String, token: String): ApiPlaceSearchResponse =
    ApiClient.service.addBase(token, ApiPlaceQueryRequest(query))
