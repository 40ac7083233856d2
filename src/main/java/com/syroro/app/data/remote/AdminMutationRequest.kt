/*
 * Carries product fields for create and update; each field may be left null, and durationDays is
 * sent as duration_days.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminMutationRequest(
    val name: String? = null,
    val category: String? = null,
    val price: Double? = null,
    @SerialName("duration_days") val durationDays: Int? = null
)
