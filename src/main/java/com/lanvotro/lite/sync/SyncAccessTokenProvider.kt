package com.lanvotro.lite.sync

import android.content.Context

/** Source de session sync. */
fun interface SyncAccessTokenProvider {
    fun currentAccessToken(context: Context): String?
}
