/*
 * Asks the service to delete the base with this id; the caller gets nothing back.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient

suspend fun deleteBase(id: String, token: String) {
    ApiClient.service.deleteBase(token, id)
}
