@file:JvmName("NetworkClientKt")

package com.syroro.app.data.remote

import kotlinx.serialization.json.Json
import retrofit2.Response
import java.io.IOException

/** Unwraps a [Response] carrying an [ApiEnvelope] — throws [ApiException] on a non-2xx response or an empty body. */
internal suspend fun <T> Response<ApiEnvelope<T>>.bodyOrThrow(json: Json): ApiEnvelope<T> {
    // A 2xx with no body, such as a 204, still throws empty_response.
    if (isSuccessful) {
        return body()
            ?: throw ApiException("empty_response", "Сервер вернул пустой ответ")
    }
    // The error body can be read only once. If it isn't an ApiErrorEnvelope, the code falls back
    // to http_<status>, e.g. http_503.
    val raw = errorBody()?.string()
    val parsed = raw?.let { runCatching { json.decodeFromString<ApiErrorEnvelope>(it) }.getOrNull() }
    throw ApiException(
        code = parsed?.error?.code ?: "http_${code()}",
        message = parsed?.error?.message ?: "Ошибка сервера (${code()})",
        requestId = parsed?.requestId,
    )
}

/** Maps any throwable to a human-readable message. */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message
    is IOException -> "Нет подключения к сети. Проверьте интернет и повторите."
    else -> message ?: "Неизвестная ошибка"
}
