/*
 * Wraps each admin payload as data, with an optional meta object and a request_id read into
 * requestId.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ApiEnvelope<T>(
    val data: T,
    val meta: JsonObject? = null,
    @SerialName("request_id") val requestId: String? = null
)
