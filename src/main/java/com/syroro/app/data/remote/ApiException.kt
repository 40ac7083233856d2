package com.syroro.app.data.remote

/**
 * API error carrying the wire `code`, the `message`, and the server `requestId`.
 */
class ApiException(
    val code: String,
    override val message: String,
    val requestId: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
