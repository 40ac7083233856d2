package com.syroro.app.domain

/**
 * One section's load result. Offline is a failed connection and Error any other failure; both
 * carry the message to show.
 */
sealed interface LoadState<out T> {
    data object Loading : LoadState<Nothing>
    data class Ready<T>(val data: T) : LoadState<T>
    data class Offline(val message: String) : LoadState<Nothing>
    data class Error(val message: String) : LoadState<Nothing>
}
