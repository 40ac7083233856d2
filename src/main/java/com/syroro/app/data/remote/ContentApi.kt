/*
 * Declares suspend Retrofit calls for home, profile, feed, market and VPN endpoints. Each returns
 * the raw Response wrapping an ApiEnvelope of untyped JSON, so callers check the status and parse
 * payloads themselves.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ContentApi {
    @GET("home") suspend fun home(): Response<ApiEnvelope<JsonElement>>
    @GET("me/profile") suspend fun profile(): Response<ApiEnvelope<JsonObject>>
    @GET("feed") suspend fun feed(): Response<ApiEnvelope<JsonElement>>
    @POST("feed") suspend fun createPost(@Body request: CreatePostRequest): Response<ApiEnvelope<JsonElement>>
    /**
     * The post id fills the {id} path segment, and the reaction is sent as the PUT body.
     */
    @PUT("feed/{id}/reaction") suspend fun react(@Path("id") id: Long, @Body request: ReactionRequest): Response<ApiEnvelope<JsonElement>>
    @GET("market/products") suspend fun products(): Response<ApiEnvelope<JsonElement>>
    @GET("market/purchases/me") suspend fun purchases(): Response<ApiEnvelope<JsonElement>>
    @GET("vpn/summary") suspend fun vpn(): Response<ApiEnvelope<JsonElement>>
}
