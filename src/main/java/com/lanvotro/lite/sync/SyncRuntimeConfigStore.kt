/*
 * Persists the sync base URL in private shared preferences, under a single key that callers read,
 * set or clear.
 */
package com.lanvotro.lite.sync

import android.content.Context

object SyncRuntimeConfigStore {
    private const val PREFS = "wolo_sync_runtime"
    private const val KEY_BASE_URL = "base_url"

    /**
     * Returns an empty string when no value was ever stored.
     */
    fun baseUrl(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, "")
            .orEmpty()
            .trim()

    fun setBaseUrl(context: Context, value: String) {
        // A blank value is allowed and stored as an empty string rather than removing the key;
        // anything else must pass isHttpsBaseUrl, or require throws IllegalArgumentException.
        require(value.isBlank() || SyncRuntimeConfig.isHttpsBaseUrl(value)) {
            "L'URL de synchronisation WOLO doit utiliser HTTPS."
        }
        // The value is stored trimmed and without trailing slashes; apply writes asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, value.trim().trimEnd('/'))
            .apply()
    }

    fun clearBaseUrl(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_BASE_URL)
            .apply()
    }
}
