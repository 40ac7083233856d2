/*
 * Declares the Retrofit client for admin endpoints: it lists the dashboard, users, products and
 * purchases, and it changes bans, products and purchase outcomes. Every call is a suspend function
 * that returns the raw Response, so callers must check the HTTP status before reading the
 * ApiEnvelope. The envelope's data is an untyped JsonElement that the caller decodes.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface AdminApi {

    @GET("admin/dashboard")
    suspend fun dashboard(): Response<ApiEnvelope<JsonElement>>

    @GET("admin/users")
    suspend fun users(): Response<ApiEnvelope<JsonElement>>

    @GET("admin/products")
    suspend fun products(): Response<ApiEnvelope<JsonElement>>

    @GET("admin/purchases")
    suspend fun purchases(): Response<ApiEnvelope<JsonElement>>

    /**
     * Ban and unban share one path: PUT with a UserBanRequest body sets the ban, and DELETE on the
     * same path lifts it.
     */
    @PUT("admin/users/{id}/ban")
    suspend fun banUser(
        @Path("id") id: String,
        @Body request: UserBanRequest
    ): Response<ApiEnvelope<JsonElement>>

    @DELETE("admin/users/{id}/ban")
    suspend fun unbanUser(@Path("id") id: String): Response<ApiEnvelope<JsonElement>>

    @POST("admin/products")
    suspend fun createProduct(@Body request: AdminMutationRequest): Response<ApiEnvelope<JsonElement>>

    @PATCH("admin/products/{id}")
    suspend fun updateProduct(
        @Path("id") id: String,
        @Body request: AdminMutationRequest
    ): Response<ApiEnvelope<JsonElement>>

    @PUT("admin/products/{id}/active")
    suspend fun setProductActive(
        @Path("id") id: String,
        @Body request: ProductActiveRequest
    ): Response<ApiEnvelope<JsonElement>>

    @DELETE("admin/products/{id}")
    suspend fun deleteProduct(@Path("id") id: String): Response<ApiEnvelope<JsonElement>>

    /**
     * The caller supplies the Idempotency-Key header value, so a retry can reuse the key of the
     * first attempt.
     */
    @POST("admin/purchases/{id}/resolve")
    suspend fun resolvePurchase(
        @Path("id") id: String,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: PurchaseResolutionRequest
    ): Response<ApiEnvelope<JsonElement>>
}
