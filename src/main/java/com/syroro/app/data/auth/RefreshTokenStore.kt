package com.syroro.app.data.auth

/** Keeps the refresh token across restarts; read gives null when none is saved. */
interface RefreshTokenStore {
    suspend fun read(): String?
    suspend fun write(token: String)
    suspend fun clear()
}
