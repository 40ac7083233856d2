/*
 * Serializable error payload with a code and message; details holds any JSON, or null when absent.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiErrorBody(
    val code: String,
    val message: String,
    val details: JsonElement? = null,
)
