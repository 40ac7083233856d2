/*
 * Admin contract: a StateFlow of load state, a suspend load, and a suspend action on one item by
 * section and id.
 */
package com.syroro.app.data

import com.syroro.app.domain.AdminState
import com.syroro.app.domain.LoadState
import kotlinx.coroutines.flow.StateFlow

interface AdminRepository {
    val admin: StateFlow<LoadState<AdminState>>

    suspend fun loadAdmin()

    suspend fun adminMutation(
        section: String,
        id: String,
        action: String,
    )
}
