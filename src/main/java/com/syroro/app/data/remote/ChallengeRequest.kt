package com.syroro.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only identifier (sent as "login") and passwordHash must be supplied; the other fields have
 * defaults, with platform defaulting to android.
 */
@Serializable
data class ChallengeRequest(
    @SerialName("login") val identifier: String,
    @SerialName("email_hash") val emailHash: String? = null,
    @SerialName("password_hash") val passwordHash: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
    val platform: String = "android"
)
