package com.syroro.app.data.auth

import com.syroro.app.domain.UserProfile

/** Where the sign-in flow stands; a Challenge waits for its one-time code. */
sealed interface AuthState {
    data object Restoring : AuthState
    data object Login : AuthState
    data class Challenge(val id: String, val kind: ChallengeKind) : AuthState
    data class Authenticated(val profile: UserProfile) : AuthState
}

enum class ChallengeKind { TOTP, EMAIL_OTP }
