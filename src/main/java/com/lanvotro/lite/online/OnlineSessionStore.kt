/*
 * Persists the online session context in private shared preferences and reads it back as a trimmed
 * snapshot. store validates and saves all four values in one commit, and clear wipes the whole
 * preferences file.
 */
package com.lanvotro.lite.online

import android.content.Context
import android.content.SharedPreferences

class OnlineSessionStore(private val context: Context) {
    /**
     * Missing keys become empty strings or an empty role set, never null, so callers must test for
     * blanks.
     */
    fun current(): OnlineSessionSnapshot = prefs().let {
        OnlineSessionSnapshot(
            organizationId = it.getString(KEY_ORGANIZATION, "").orEmpty().trim(),
            siteId = it.getString(KEY_SITE, "").orEmpty().trim(),
            roles = it.getStringSet(KEY_ROLES, emptySet()).orEmpty().toSet(),
            deviceId = it.getString(KEY_DEVICE_ID, "").orEmpty().trim()
        )
    }

    /**
     * Blank IDs throw IllegalArgumentException; roles are trimmed and blank ones dropped, so {"
     * admin ", " "} is stored as {"admin"}.
     */
    fun store(organizationId: String, siteId: String, roles: Set<String>, deviceId: String) {
        require(organizationId.isNotBlank()) { "Organisation online vide." }
        require(siteId.isNotBlank()) { "Site online vide." }
        require(deviceId.isNotBlank()) { "Device ID online vide." }
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            prefs().edit()
                .putString(KEY_ORGANIZATION, organizationId.trim())
                .putString(KEY_SITE, siteId.trim())
                .putStringSet(KEY_ROLES, roles.map { it.trim() }.filter { it.isNotBlank() }.toSet())
                .putString(KEY_DEVICE_ID, deviceId.trim())
                .commit()
        ) { "Impossible d'enregistrer le contexte online." }
    }

    fun clear() {
        // Removes every key in this preferences file; the commit result is ignored.
        prefs().edit().clear().commit()
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        const val PREFS = "wolo_online_session"
        private const val KEY_ORGANIZATION = "organization_id"
        private const val KEY_SITE = "site_id"
        private const val KEY_ROLES = "roles"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
