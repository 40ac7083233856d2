package com.syroro.app.data.auth

/**
 * The access token lives only in memory; NetworkClient and AuthRepository share one instance.
 */
class AccessTokenStore {
    @Volatile
    var token: String? = null
        private set

    fun set(value: String?) {
        token = value
    }
}
