/*
 * Keeps one access token encrypted in private shared preferences: storing encrypts it with an
 * AES-GCM key from the Android Keystore and saves IV, ciphertext and expiry, and reading decrypts
 * it only while the expiry is in the future. Both paths get the key through getOrCreateSecretKey,
 * so whichever runs first creates it.
 */
package com.lanvotro.lite.sync

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stockage chiffré des secrets de session sync.
 */
class SyncSecureAuthStore(private val context: Context) {

    /**
     * Invalid input throws before anything is written, leaving stored state unchanged.
     */
    fun storeAccessToken(token: String, expiresAtEpochSeconds: Long) {
        if (token.isBlank()) throw IllegalArgumentException("Le jeton d’accès ne peut pas être vide.")
        if (expiresAtEpochSeconds <= 0L) throw IllegalArgumentException("Expiration invalide.")

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is given in encrypt mode, so the provider picks one; it must be stored because
        // decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))

        // One edit replaces any earlier token; apply writes to disk asynchronously.
        prefs().edit()
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putLong(KEY_EXPIRES_AT, expiresAtEpochSeconds)
            .apply()
    }

    fun currentAccessToken(nowEpochSeconds: Long = System.currentTimeMillis() / 1000L): String? {
        val prefs = prefs()
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // A missing expiry reads as 0, so an absent or expired token clears all entries and yields
        // null.
        if (expiresAt <= nowEpochSeconds) {
            clear()
            return null
        }

        val ivEncoded = prefs.getString(KEY_IV, null) ?: return null
        val cipherEncoded = prefs.getString(KEY_CIPHERTEXT, null) ?: return null

        // Bad Base64, a replaced key or a failed GCM tag check gives null without clearing
        // anything.
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecretKey(),
                GCMParameterSpec(128, Base64.decode(ivEncoded, Base64.NO_WRAP)),
            )
            val plain = cipher.doFinal(Base64.decode(cipherEncoded, Base64.NO_WRAP))
            plain.toString(Charsets.UTF_8).ifBlank { null }
        }.getOrNull()
    }

    /**
     * Checks presence only: expiry is ignored and nothing is decrypted.
     */
    fun hasEncryptedTokenMaterial(): Boolean {
        val prefs = prefs()
        return !prefs.getString(KEY_IV, null).isNullOrBlank() &&
            !prefs.getString(KEY_CIPHERTEXT, null).isNullOrBlank()
    }

    fun clear() {
        prefs().edit()
            .remove(KEY_IV)
            .remove(KEY_CIPHERTEXT)
            .remove(KEY_EXPIRES_AT)
            .apply()
    }

    private fun prefs() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun getOrCreateSecretKey(): SecretKey {
        // The keystore must be loaded before lookup; reusing the existing key keeps stored
        // ciphertext decryptable.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // A new key is 256-bit AES limited to GCM without padding, matching TRANSFORMATION.
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    companion object {
        const val PREFS_NAME = "wolo_sync_auth_secure"
        const val KEY_ALIAS = "wolo_sync_auth_aes_v1"

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        private const val KEY_IV = "access_token_iv"
        private const val KEY_CIPHERTEXT = "access_token_ciphertext"
        private const val KEY_EXPIRES_AT = "access_token_expires_at"
    }
}
