/*
 * Keeps one trimmed sync scope string in private shared preferences and reads it back, falling
 * back to DEFAULT_SCOPE when it is absent or blank.
 */
package com.lanvotro.lite.sync

import android.content.Context

object SyncPullScopeStore {
    private const val PREFS = "wolo_sync_pull_scope"
    private const val KEY_SCOPE = "scope_key"

    const val DEFAULT_SCOPE = "default"

    fun scopeKey(context: Context): String {
        // A stored value that is blank or only whitespace reads as DEFAULT_SCOPE, just like a
        // missing key.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SCOPE, DEFAULT_SCOPE)
            .orEmpty()
            .trim()
            .ifBlank { DEFAULT_SCOPE }
    }

    fun setScopeKey(context: Context, value: String) {
        val normalized = value.trim()
        // Both checks run on the trimmed value, and apply() writes without blocking.
        require(normalized.isNotBlank()) { "Scope de synchronisation vide." }
        require(normalized.length <= 160) { "Scope de synchronisation trop long." }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SCOPE, normalized)
            .apply()
    }

    fun reset(context: Context) {
        // Removing the key makes scopeKey return DEFAULT_SCOPE again.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SCOPE).apply()
    }
}
