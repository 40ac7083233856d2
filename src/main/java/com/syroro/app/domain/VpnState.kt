/*
 * Holds a VPN usage snapshot with status and plans; the limit and active plan may be null.
 */
package com.syroro.app.domain

data class VpnState(
    val usedGigabytes: Float,
    val limitGigabytes: Float?,
    val connectionStatus: String,
    val activePlanName: String?,
    val plans: List<VpnPlan>,
)
