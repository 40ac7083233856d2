/*
 * Serializable payload whose refresh token is encoded under the key refresh_token.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
