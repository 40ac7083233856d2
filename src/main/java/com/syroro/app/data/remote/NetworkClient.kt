/*
 * Builds the shared JSON codec, two OkHttp and Retrofit stacks and the API interfaces, plus
 * helpers that unwrap enveloped responses and turn errors into messages. Calls through authApi,
 * contentApi and adminApi pass an interceptor that adds a bearer header, then the authenticator.
 * refreshApi uses a plain client. Properties initialise top to bottom, so json and refreshApi must
 * stay declared above the code that reads them.
 */
package com.syroro.app.data.remote

import com.syroro.app.data.auth.AccessTokenStore
import com.syroro.app.data.auth.RefreshTokenStore
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException

/**
 * Composition root for the HTTP layer. Two Retrofit instances over two OkHttp clients so the
 * token-refresh call never recurses through [TokenAuthenticator].
 */
class NetworkClient(accessTokens: AccessTokenStore, refreshTokens: RefreshTokenStore) {

    /**
     * Extra server fields are skipped, and absent fields decode to null for nullable properties.
     * Null properties are left out when encoding.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    // Bare Retrofit without the authenticator, for token refresh.
    private val refreshRetrofit = retrofit(OkHttpClient.Builder().build())
    val refreshApi: AuthApi = refreshRetrofit.create(AuthApi::class.java)

    private val authenticator = TokenAuthenticator(accessTokens, refreshTokens, refreshApi)

    private val authenticatedClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = accessTokens.token
            val request = if (token == null) {
                chain.request()
            } else {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            }
            chain.proceed(request)
        }
        .authenticator(authenticator)
        .build()

    private val authenticatedRetrofit = retrofit(authenticatedClient)
    val authApi: AuthApi = authenticatedRetrofit.create(AuthApi::class.java)
    val contentApi: ContentApi = authenticatedRetrofit.create(ContentApi::class.java)
    val adminApi: AdminApi = authenticatedRetrofit.create(AdminApi::class.java)

    private fun retrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(System.getProperty("syroro.baseUrl") ?: BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    private companion object {
        const val BASE_URL = "https://backend.example/api/v1/"
    }
}

/** Unwraps a [Response] carrying an [ApiEnvelope] — throws [ApiException] on a non-2xx response or an empty body. */
internal suspend fun <T> Response<ApiEnvelope<T>>.bodyOrThrow(json: Json): ApiEnvelope<T> {
    if (isSuccessful) {
        return body()
            ?: throw ApiException("empty_response", "Сервер вернул пустой ответ")
    }
    val raw = errorBody()?.string()
    // Parsing is best-effort. A 503 with a non-JSON body yields code "http_503".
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
