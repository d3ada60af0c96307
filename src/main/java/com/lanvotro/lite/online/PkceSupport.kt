/*
 * Generates PKCE pairs: 32 random bytes become a 43-character URL-safe, unpadded Base64 verifier,
 * and the challenge is the same encoding of its hash.
 */
package com.lanvotro.lite.online

import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

object PkceSupport {
    private val secureRandom = SecureRandom()

    fun generate(): PkcePair {
        val random = ByteArray(32).also { secureRandom.nextBytes(it) }
        val verifier = Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The hash covers the verifier's ASCII text, not the raw random bytes.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        val challenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return PkcePair(verifier, challenge)
    }
}
