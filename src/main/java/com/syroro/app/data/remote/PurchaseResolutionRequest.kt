/*
 * Serializable payload holding a status string and an optional note, defaulting to null.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseResolutionRequest(
    val status: String,
    val note: String? = null,
)
