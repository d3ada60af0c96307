/*
 * Holds a Base64 salt and hash plus an iteration count.
 */
package com.lanvotro.lite.data

data class CredentialDigest(
    val saltB64: String,
    val hashB64: String,
    val iterations: Int
)
