/*
 * Serializable payload naming a reaction by its type string.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(
    val type: String,
)
