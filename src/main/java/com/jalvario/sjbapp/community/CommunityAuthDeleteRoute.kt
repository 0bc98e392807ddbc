/*
 * Asks the service to delete the route with this id; the caller gets nothing back.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient

suspend fun deleteRoute(id: String, token: String) {
    ApiClient.service.deleteRoute(token, id)
}
