package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiPlaceQueryRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse

// ── Редактирование маршрута (авторизованного) ───────────────────────────────

/**
 * Отправляет правку маршрута [routeId] с токеном авторизации и возвращает
 * ответ сервера как есть.
 */
internal suspend fun editRouteRequest(
    token: String,
    routeId: String,
    query: String,
    baseId: String?,
    fromRouteId: String?,
    transport: String,
): ApiPlaceSearchResponse =
    ApiClient.service.editRoute(
        token,
        routeId,
        ApiPlaceQueryRequest(query, baseId, fromRouteId, transport),
    )
