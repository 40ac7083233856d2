/*
 * Wires dependencies once: the network client and auth repository share one access-token store and
 * one encrypted refresh-token store.
 */
package com.syroro.app.data

import android.content.Context
import com.syroro.app.data.auth.AccessTokenStore
import com.syroro.app.data.auth.AuthRepository
import com.syroro.app.data.auth.EncryptedRefreshTokenStore
import com.syroro.app.data.remote.NetworkClient

class AppContainer(context: Context) {
    private val accessTokens = AccessTokenStore()
    private val refreshTokens = EncryptedRefreshTokenStore(context.applicationContext)
    private val network = NetworkClient(accessTokens, refreshTokens)

    val authRepository: AuthRepository = AuthRepository(network, accessTokens, refreshTokens)
    /**
     * Only the exact property value "true" picks the demo repository; anything else uses the
     * shared network client.
     */
    val repository: SyroroRepository = if (System.getProperty("syroro.demo") == "true") DemoSyroroRepository() else ApiSyroroRepository(network)
}
