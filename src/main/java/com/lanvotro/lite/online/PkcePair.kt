/*
 * Holds a PKCE code verifier and the SHA-256 challenge derived from it.
 */
package com.lanvotro.lite.online

data class PkcePair(val verifier: String, val challengeS256: String)
