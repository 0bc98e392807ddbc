/*
 * Passes a confirmation body built by the caller, unchanged, with the token to the service's
 * confirmRoute call and returns its search response.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiPlaceConfirmRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse

suspend fun confirmRoute(token: String, body: ApiPlaceConfirmRequest): ApiPlaceSearchResponse =
    ApiClient.service.confirmRoute(token, body)
