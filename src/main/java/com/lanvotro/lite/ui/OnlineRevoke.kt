/*
 * Revokes captured online credentials on the IO dispatcher and writes the outcome into
 * networkResult.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.online.OnlinePkceAuthenticator
import com.lanvotro.lite.online.OnlineRevocationMaterial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun revokeOnline(
    authenticator: OnlinePkceAuthenticator,
    material: OnlineRevocationMaterial,
    networkResult: MutableState<String>,
) {
    val revoked = withContext(Dispatchers.IO) { authenticator.revokeCaptured(material) }
    // Both branches report a disconnect; false only switches to the message saying server
    // revocation is deferred by expiry, and exceptions from revokeCaptured are not caught here.
    networkResult.value =
        if (revoked) {
            "DÉCONNECTÉ · jeton serveur révoqué"
        } else {
            "DÉCONNECTÉ localement · révocation serveur différée par expiration"
        }
}
