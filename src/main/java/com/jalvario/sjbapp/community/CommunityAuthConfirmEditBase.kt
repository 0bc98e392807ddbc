/*
 * Confirms an edit to the base with this id; the service call takes the token before the id, the
 * reverse of this function's parameter order.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiPlaceConfirmRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse

suspend fun confirmEditBase(id: String, token: String, body: ApiPlaceConfirmRequest): ApiPlaceSearchResponse =
    ApiClient.service.confirmEditBase(token, id, body)
