package com.syroro.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The refresh token to revoke; null when none is saved. */
@Serializable
data class LogoutRequest(
    @SerialName("refresh_token") val refreshToken: String?,
)
