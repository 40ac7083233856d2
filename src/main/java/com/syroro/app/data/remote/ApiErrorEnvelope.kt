/*
 * Wraps the error body with the server's request_id field, which is null when missing.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val error: ApiErrorBody,
    @SerialName("request_id") val requestId: String? = null,
)
