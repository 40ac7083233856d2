/*
 * Declares Retrofit suspend endpoints for authentication. They cover challenges, password
 * parameters, token refresh, logout and the current user. Each returns the raw Response around an
 * ApiEnvelope of untyped JsonObject, so callers inspect the HTTP status themselves.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface AuthApi {

    @POST("auth/challenges")
    suspend fun createChallenge(@Body request: ChallengeRequest): Response<ApiEnvelope<JsonObject>>

    /**
     * Retrofit URL-encodes id into the path segment.
     */
    @POST("auth/challenges/{id}/verify")
    suspend fun verifyChallenge(
        @Path("id") id: String,
        @Body request: VerifyChallengeRequest,
    ): Response<ApiEnvelope<JsonObject>>

    @POST("auth/password-parameters")
    suspend fun passwordParameters(@Body request: PasswordParametersRequest): Response<ApiEnvelope<JsonObject>>

    @POST("auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): Response<ApiEnvelope<JsonObject>>

    @POST("auth/logout")
    suspend fun logout(@Body request: LogoutRequest): Response<ApiEnvelope<JsonObject>>

    /**
     * This call takes no arguments and so sends no body.
     */
    @GET("auth/me")
    suspend fun me(): Response<ApiEnvelope<JsonObject>>
}
