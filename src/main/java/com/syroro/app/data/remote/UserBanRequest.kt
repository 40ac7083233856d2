package com.syroro.app.data.remote

import kotlinx.serialization.Serializable

/** Ban request body. Both fields are optional. */
@Serializable
data class UserBanRequest(
    val reason: String? = null,
    val until: String? = null,
)
