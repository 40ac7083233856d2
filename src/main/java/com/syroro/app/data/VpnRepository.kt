/*
 * Exposes the VPN state as a StateFlow with load state, plus a suspend call to load it.
 */
package com.syroro.app.data

import com.syroro.app.domain.LoadState
import com.syroro.app.domain.VpnState

import kotlinx.coroutines.flow.StateFlow

interface VpnRepository {
    val vpn: StateFlow<LoadState<VpnState>>
    suspend fun loadVpn()
}
