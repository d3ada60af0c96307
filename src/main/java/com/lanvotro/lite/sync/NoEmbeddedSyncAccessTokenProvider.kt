package com.lanvotro.lite.sync

import android.content.Context

/** Sans session injectée, WOLO ne fabrique aucun jeton local arbitraire. */
object NoEmbeddedSyncAccessTokenProvider : SyncAccessTokenProvider {
    override fun currentAccessToken(context: Context): String? = null
}
