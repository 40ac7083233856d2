package com.syroro.app.data.remote

import com.syroro.app.data.auth.AccessTokenStore
import com.syroro.app.data.auth.RefreshTokenStore
import java.net.HttpURLConnection
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Refreshes expired access tokens with the stored refresh token.
 *
 * OkHttp runs [authenticate] synchronously, while refresh needs suspending storage
 * and network calls, so it blocks via [runBlocking]. [refreshMutex] serialises concurrent
 * 401s (e.g. two parallel requests that both expired) into a single refresh; the loser
 * re-reads the now-fresh access token instead of refreshing again.
 */
internal class TokenAuthenticator(
    private val accessTokens: AccessTokenStore,
    private val refreshTokens: RefreshTokenStore,
    private val refreshApi: AuthApi,
) : Authenticator {

    private val refreshMutex = Mutex()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Don't loop forever: give up once this request chain has already been retried.
        if (responseCount(response) >= MAX_RETRIES) return null

        // Null when the request carried no Authorization header; any stored token then counts as
        // newer and is retried.
        val failedToken = response.request.header("Authorization")?.removePrefix("Bearer ")

        return runBlocking {
            refreshMutex.withLock {
                val current = accessTokens.token
                // Another thread already refreshed while we waited on the lock.
                if (current != null && current != failedToken) {
                    return@withLock response.request.withBearer(current)
                }

                val refresh = refreshTokens.read() ?: return@withLock null
                // A thrown network error gives up but keeps both tokens.
                val result = runCatching { refreshApi.refresh(RefreshRequest(refresh)) }
                    .getOrNull() ?: return@withLock null
                if (!result.isSuccessful) {
                    // 400/401 = refresh token rejected → hard logout. Other error statuses
                    // leave the session intact.
                    if (result.code() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        result.code() == HttpURLConnection.HTTP_BAD_REQUEST
                    ) {
                        accessTokens.set(null)
                        refreshTokens.clear()
                    }
                    return@withLock null
                }

                val tokens = result.body()?.data ?: return@withLock null
                val newAccess = tokens.string("access_token") ?: return@withLock null
                // Stored before returning, so threads waiting on the lock find a token that
                // differs from theirs and reuse it.
                accessTokens.set(newAccess)
                // A missing refresh_token keeps the previous refresh token.
                tokens.string("refresh_token")?.let { refreshTokens.write(it) }
                response.request.withBearer(newAccess)
            }
        }
    }

    private fun Request.withBearer(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()

    private fun responseCount(response: Response): Int {
        // Counts this response plus every prior one, so the first 401 gives 1 and a 401 on the
        // retried request gives 2, which hits MAX_RETRIES. Each request chain gets at most one
        // refresh attempt.
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    private companion object {
        const val MAX_RETRIES = 2
    }
}
