/*
 * Manages the API base URL. A user override lives in private SharedPreferences, and
 * SyncRuntimeConfigStore is the fallback. Saving validates the input, persists it and then mirrors
 * it into SyncRuntimeConfigStore, while clear removes it from both stores.
 */
package com.lanvotro.lite.online

import android.content.Context
import android.content.SharedPreferences
import com.lanvotro.lite.sync.SyncRuntimeConfigStore
import java.net.URI

class ApiEndpointPolicy(private val context: Context) {

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * A blank stored value is treated as absent and falls back to the runtime config.
     */
    fun currentBaseUrl(): String = prefs.getString(KEY_BASE_URL, null)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: SyncRuntimeConfigStore.baseUrl(context)

    fun validateHttps(raw: String): Result<String> = runCatching {
        val clean = raw.trim().trimEnd('/')
        if (clean.isBlank()) throw IllegalArgumentException("Adresse API vide.")
        // A malformed string makes URI throw, and runCatching turns that into a failed Result. A
        // missing scheme is null, so the check below rejects it.
        val uri = URI(clean)
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            throw IllegalArgumentException("Seules les adresses HTTPS sont autorisées.")
        }
        if (uri.host.isNullOrBlank()) throw IllegalArgumentException("Hôte API invalide.")
        if (uri.userInfo != null) {
            throw IllegalArgumentException("Les identifiants ne doivent jamais être intégrés dans l'adresse API.")
        }
        // Query strings pass; only user info and fragments are rejected.
        if (uri.fragment != null) throw IllegalArgumentException("Fragment URL non autorisé.")
        clean
    }

    fun saveBaseUrl(raw: String): Result<String> = validateHttps(raw).map { clean ->
        if (!prefs.edit().putString(KEY_BASE_URL, clean).commit()) {
            throw IllegalStateException("Impossible d'enregistrer l'adresse API.")
        }
        SyncRuntimeConfigStore.setBaseUrl(context, clean)
        clean
    }

    fun clear() {
        // Here the commit result is ignored, and the runtime store is cleared regardless.
        prefs.edit().remove(KEY_BASE_URL).commit()
        SyncRuntimeConfigStore.clearBaseUrl(context)
    }

    companion object {
        private const val PREFS = "wolo_c6b1_api"
        private const val KEY_BASE_URL = "base_url"
        const val DEFAULT_BASE_URL = "https://api.example/api/lite/v1"
    }
}
