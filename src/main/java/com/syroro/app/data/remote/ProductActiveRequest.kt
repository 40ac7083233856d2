/*
 * Serializable request body whose JSON object holds one active boolean.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProductActiveRequest(val active: Boolean)
