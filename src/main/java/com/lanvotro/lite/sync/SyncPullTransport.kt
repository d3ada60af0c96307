/*
 * Fetches one pull outcome for a config, an optional cursor and a limit.
 */
package com.lanvotro.lite.sync

interface SyncPullTransport {
    fun pull(config: SyncRuntimeConfig, cursor: String?, limit: Int): SyncPullOutcome
}
