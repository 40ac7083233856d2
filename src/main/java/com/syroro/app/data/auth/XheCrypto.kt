package com.syroro.app.data.auth

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Client-side hashes sent at sign-in, so neither the plain email nor the password leaves the
 * device. Output is lower-case hex.
 */
object XheCrypto {
    private const val ITERATIONS = 100_000
    private const val KEY_BITS = 256

    /** SHA-256 of the email, trimmed and lower-cased. */
    fun emailHash(email: String): String =
        MessageDigest.getInstance("SHA-256").digest(email.trim().lowercase().toByteArray(Charsets.UTF_8)).toHex()

    /** PBKDF2-HMAC-SHA256 of the password over the hex-decoded salt. */
    fun passwordHash(password: CharArray, saltHex: String): String {
        val spec = PBEKeySpec(password, saltHex.hexToBytes(), ITERATIONS, KEY_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.toHex()
        } finally {
            spec.clearPassword()
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
