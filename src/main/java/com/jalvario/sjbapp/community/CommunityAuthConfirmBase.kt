/*
 * Passes a confirmation body built by the caller, unchanged, with the token to the service's
 * confirmBase call and returns its search response.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiPlaceConfirmRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse

suspend fun confirmBase(token: String, body: ApiPlaceConfirmRequest): ApiPlaceSearchResponse =
    ApiClient.service.confirmBase(token, body)
