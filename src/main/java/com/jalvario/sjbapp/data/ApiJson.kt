/*
 * Provides one shared lenient JSON parser and turns request failures into user-facing text,
 * preferring the server's own error field over a generic status-code message.
 */
package com.jalvario.sjbapp.data

import com.jalvario.sjbapp.settings.AppSettings
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Unknown keys are ignored so extra server fields do not break decoding.
 */
private val json = Json { ignoreUnknownKeys = true; isLenient = true }

fun getJson() = json

fun friendlyErrorMessage(e: Throwable, settings: AppSettings): String {
    if (e is HttpException) {
        // Reading the error body consumes it, so it can be read only once here.
        val raw = e.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
            try {
                val err = json.decodeFromString(ApiErrorBody.serializer(), raw)
                err.error?.takeIf { it.isNotEmpty() }?.let { return it }
            } catch (_: Exception) {
            }
        }
        return settings.t(
            "Сервер ответил ошибкой (${e.code()})",
            "Server returned an error (${e.code()})",
            "Serveris atgrieza kļūdu (${e.code()})",
        )
    }
    return e.message ?: settings.t("Не удалось выполнить запрос", "Request failed", "Neizdevās izpildīt pieprasījumu")
}
