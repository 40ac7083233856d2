/*
 * Exposes the user profile as a StateFlow with load state, plus a suspend call to load it.
 */
package com.syroro.app.data

import com.syroro.app.domain.LoadState
import com.syroro.app.domain.UserProfile

import kotlinx.coroutines.flow.StateFlow

interface ProfileRepository {
    val profile: StateFlow<LoadState<UserProfile>>
    suspend fun loadProfile()
}
