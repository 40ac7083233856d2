/*
 * Manages the sign-in session by exchanging credentials and codes with the server and keeping the
 * resulting tokens in two stores. Login is a two-step flow: login fetches the password salt,
 * hashes the password and opens a challenge, and the returned Challenge must then be passed to
 * verify with the user's code. The access token is kept in AccessTokenStore and the refresh token
 * in RefreshTokenStore. restore rebuilds an authenticated state from the stored refresh token, and
 * logout clears both stores.
 */
package com.syroro.app.data.auth

import com.syroro.app.data.remote.ChallengeRequest
import com.syroro.app.data.remote.LogoutRequest
import com.syroro.app.data.remote.NetworkClient
import com.syroro.app.data.remote.PasswordParametersRequest
import com.syroro.app.data.remote.RefreshRequest
import com.syroro.app.data.remote.VerifyChallengeRequest
import com.syroro.app.data.remote.bodyOrThrow
import com.syroro.app.data.remote.obj
import com.syroro.app.data.remote.string
import com.syroro.app.data.remote.toProfile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val network: NetworkClient,
    private val accessTokens: AccessTokenStore,
    private val refreshTokens: RefreshTokenStore,
) {
    suspend fun restore(): AuthState {
        // With no stored refresh token, this returns Login without any network call.
        val refreshToken = refreshTokens.read() ?: return AuthState.Login

        return runCatching {
            val session = network.refreshApi.refresh(RefreshRequest(refreshToken))
                .bodyOrThrow(network.json)
            val data = session.data
            val accessToken = data.string("access_token")
                ?: error("Missing access token")
            // The refresh response may omit a new refresh token, and saveTokens then keeps the
            // stored one.
            saveTokens(accessToken, data.string("refresh_token"))
            // The profile is taken from the response when its publicId is non-blank; otherwise it
            // is fetched from the me endpoint.
            val profile = data.toProfile()
                .takeIf { it.publicId.isNotBlank() }
                ?: network.authApi.me().bodyOrThrow(network.json).data.toProfile()
            AuthState.Authenticated(profile)
        }.getOrElse { error ->
            if (error !is IOException) {
                clearTokens()
            }
            AuthState.Login
        }
    }

    suspend fun login(identifier: String, password: CharArray): AuthState.Challenge {
        val normalizedIdentifier = identifier.trim()
        // Only a trimmed identifier that matches the email pattern gets a hash. Otherwise, for
        // example with "alice", emailHash is null.
        val emailHash = normalizedIdentifier
            .takeIf { EMAIL_REGEX.matches(it) }
            ?.let(XheCrypto::emailHash)
        val parameters = network.refreshApi.passwordParameters(
            PasswordParametersRequest(normalizedIdentifier),
        ).bodyOrThrow(network.json).data
        val salt = parameters.obj("password_hash")
            ?.string("device_salt", "salt")
            ?: error("Сервер не вернул соль пароля")
        val passwordHash = hashPassword(password, salt)

        val challengeData = network.refreshApi.createChallenge(
            ChallengeRequest(
                identifier = normalizedIdentifier,
                emailHash = emailHash,
                passwordHash = passwordHash,
            ),
        ).bodyOrThrow(network.json).data
        return AuthState.Challenge(
            id = challengeData.string("challenge_id", "id")
                ?: error("Сервер не вернул ID проверки"),
            kind = when {
                // String?.equals accepts null, so a missing method, or any value other than "totp"
                // in any case, yields EMAIL_OTP.
                challengeData.string("method", "type", "challenge_type")
                    .equals("totp", ignoreCase = true) -> ChallengeKind.TOTP
                else -> ChallengeKind.EMAIL_OTP
            },
        )
    }

    suspend fun verify(challenge: AuthState.Challenge, code: String): AuthState.Authenticated {
        val data = network.refreshApi
            .verifyChallenge(challenge.id, VerifyChallengeRequest(code.trim()))
            .bodyOrThrow(network.json).data
        val accessToken = data.string("access_token") ?: error("Сервер не вернул access token")
        // Unlike restore, verify requires both tokens and fails if either is absent.
        val refreshToken = data.string("refresh_token") ?: error("Сервер не вернул refresh token")
        saveTokens(accessToken, refreshToken)
        val profile = data.toProfile()
            .takeIf { it.publicId.isNotBlank() }
            ?: network.authApi.me().bodyOrThrow(network.json).data.toProfile()
        return AuthState.Authenticated(profile)
    }

    suspend fun logout() {
        // The token is read before clearTokens so the server can be told which session to end. It
        // may be null.
        val refreshToken = refreshTokens.read()
        // Failures of the server call are ignored, and local tokens are cleared regardless.
        runCatching { network.authApi.logout(LogoutRequest(refreshToken)) }
        clearTokens()
    }

    private suspend fun saveTokens(access: String, refresh: String?) {
        accessTokens.set(access)
        refresh?.let { refreshTokens.write(it) }
    }

    private suspend fun clearTokens() {
        accessTokens.set(null)
        refreshTokens.clear()
    }

    /**
     * Hashing runs on the Default dispatcher, which keeps this CPU work off the caller's thread.
     */
    private suspend fun hashPassword(password: CharArray, saltHex: String): String =
        withContext(Dispatchers.Default) {
            XheCrypto.passwordHash(password, saltHex)
        }

    private companion object {
        val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    }
}
