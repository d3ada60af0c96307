package com.lanvotro.lite.sync

import android.content.Context

/**
 * Fournit le jeton de session conservé par SyncSecureAuthStore.
 */
object KeystoreSyncAccessTokenProvider : SyncAccessTokenProvider {
    override fun currentAccessToken(context: Context): String? =
        SyncSecureAuthStore(context).currentAccessToken()
}
