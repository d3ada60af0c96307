/*
 * Holds an access token and its session, captured before a local wipe, for later revocation.
 */
package com.lanvotro.lite.online

data class OnlineRevocationMaterial(
    val token: String,
    val session: OnlineSessionSnapshot
)
