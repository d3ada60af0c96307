/*
 * Derives and checks salted PBKDF2-HMAC-SHA256 digests of local PINs and passwords. derive
 * validates the secret, draws a fresh random salt and returns the Base64 salt and hash with the
 * iteration count. verify recomputes the hash from the stored salt and count, then compares the
 * two in constant time.
 */
package com.lanvotro.lite.data

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2 helper for local PIN/password validation.
 * Salt and hash values are encoded as Base64.
 */
object LocalCredentialSecurity {
    const val PBKDF2_ITERATIONS = 210_000
    private const val SALT_BYTES = 16
    private const val HASH_BITS = 256

    fun validateSecret(secret: String) {
        require(secret.isNotBlank()) { "Mot de passe/PIN requis" }
        // A secret made only of digits is treated as a PIN and needs 4 to 12 digits. Any other
        // secret is a password of at least 6 characters, and both kinds are capped at 128.
        val isPin = secret.all { it.isDigit() }
        if (isPin) {
            require(secret.length in 4..12) { "Un PIN doit contenir entre 4 et 12 chiffres" }
        } else {
            require(secret.length >= 6) { "Le mot de passe doit contenir au moins 6 caractères" }
        }
        require(secret.length <= 128) { "Secret trop long" }
    }

    fun derive(secret: String): CredentialDigest {
        validateSecret(secret)
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(secret, salt, PBKDF2_ITERATIONS)
        return CredentialDigest(
            saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP),
            hashB64 = Base64.encodeToString(hash, Base64.NO_WRAP),
            iterations = PBKDF2_ITERATIONS,
        )
    }

    fun verify(secret: String, saltB64: String, expectedHashB64: String, iterations: Int): Boolean {
        // Empty or malformed stored values return false instead of throwing, so a corrupt record
        // just fails to authenticate.
        if (saltB64.isBlank() || expectedHashB64.isBlank() || iterations <= 0) return false
        val salt = runCatching { Base64.decode(saltB64, Base64.NO_WRAP) }.getOrNull() ?: return false
        val expected = runCatching { Base64.decode(expectedHashB64, Base64.NO_WRAP) }.getOrNull() ?: return false
        val actual = runCatching { pbkdf2(secret, salt, iterations) }.getOrNull() ?: return false
        // This comparison runs in constant time, and arrays of different length compare unequal.
        return MessageDigest.isEqual(actual, expected)
    }

    private fun pbkdf2(secret: String, salt: ByteArray, iterations: Int): ByteArray {
        // The char copy and the spec's password are wiped in finally blocks, even when key
        // derivation throws.
        val chars = secret.toCharArray()
        return try {
            val spec = PBEKeySpec(chars, salt, iterations, HASH_BITS)
            try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                spec.clearPassword()
            }
        } finally {
            chars.fill('\u0000')
        }
    }
}
