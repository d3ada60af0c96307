/*
 * Keeps a random installation ID in private preferences and a P-256 signing key in the Android
 * Keystore, creating each on first use. snapshot() pairs the ID with the public key's SHA-256
 * fingerprint and encoded bytes, and licenseDeviceId and buildDeviceEnrollmentRequest both build
 * on it. Enrollment signs a newline-joined payload with the private key and places the signature
 * in a JSON request.
 */
package com.lanvotro.lite.online

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONObject

class DeviceIdentityManager(private val context: Context) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Returns the stored ID when present and not blank. Otherwise it saves a new random UUID with
     * commit(), which writes synchronously, so later calls and snapshots reuse that value.
     */
    fun installationId(): String {
        prefs.getString(PREF_INSTALLATION_ID, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        val value = UUID.randomUUID().toString()
        prefs.edit().putString(PREF_INSTALLATION_ID, value).commit()
        return value
    }

    private fun keyStore(): KeyStore =
        KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /**
     * Creates the key only when the alias is missing, so an existing pair is kept and every
     * signature and fingerprint come from the same key.
     */
    private fun ensureKeyPair() {
        if (keyStore().containsAlias(KEY_ALIAS)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        generator.initialize(spec)
        // The returned pair is ignored because the Keystore provider stores it under KEY_ALIAS
        // itself.
        generator.generateKeyPair()
    }

    fun snapshot(): DeviceIdentitySnapshot {
        ensureKeyPair()
        val certificate = keyStore().getCertificate(KEY_ALIAS)
        // The fingerprint is lowercase hex of SHA-256 over these X.509 bytes, and the same bytes
        // are also sent as URL-safe Base64 without padding or line breaks.
        val publicX509 = certificate.publicKey.encoded
        return DeviceIdentitySnapshot(
            installationId = installationId(),
            publicKeyFingerprintSha256 = sha256Hex(publicX509),
            publicKeyX509Base64Url = Base64.encodeToString(
                publicX509,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            ),
            keyAlias = KEY_ALIAS,
        )
    }

    /**
     * The 32-byte digest becomes 64 uppercase hex characters. Keeping the first 32 and splitting
     * them into groups of 8 gives WLD- followed by four dash-separated groups, as in
     * WLD-XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX.
     */
    fun licenseDeviceId(): String {
        val identity = snapshot()
        val seed = "ANDROID|${identity.installationId}|${identity.publicKeyFingerprintSha256}".toByteArray(StandardCharsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").apply {
            // The domain tag ends with a NUL byte and is hashed ahead of the seed, so this value
            // differs from a bare hash of the seed.
            update(LICENSE_DEVICE_DOMAIN)
            update(seed)
        }.digest()
        val compact = digest.joinToString("") { "%02X".format(it) }.take(32)
        return "WLD-" + compact.chunked(8).joinToString("-")
    }

    fun signUtf8(payload: String): String {
        ensureKeyPair()
        val privateKey = keyStore().getKey(KEY_ALIAS, null) as PrivateKey
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(payload.toByteArray(StandardCharsets.UTF_8))
        }
        return Base64.encodeToString(
            signature.sign(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }

    fun buildDeviceEnrollmentRequest(): String {
        val identity = snapshot()
        val issuedAt = System.currentTimeMillis()
        val nonce = UUID.randomUUID().toString()
        // A fresh timestamp and nonce make each request's signed payload different. The five
        // fields are joined with newlines in this order, so a verifier has to rebuild exactly this
        // string.
        val proofPayload = listOf(
            "WOLO_LITE",
            identity.installationId,
            identity.publicKeyFingerprintSha256,
            issuedAt.toString(),
            nonce,
        ).joinToString("\n")
        return JSONObject()
            .put("schema", "wolo-device-enrollment/1")
            .put("product", "WOLO_LITE")
            .put("installation_id", identity.installationId)
            .put("device_public_key_alg", "EC_P256")
            .put("device_public_key_x509_b64url", identity.publicKeyX509Base64Url)
            .put("device_public_key_fingerprint_sha256", identity.publicKeyFingerprintSha256)
            .put("issued_at_ms", issuedAt)
            .put("nonce", nonce)
            .put("proof_alg", "SHA256withECDSA")
            .put("proof_signature_b64url", signUtf8(proofPayload))
            .toString()
    }

    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    companion object {
        private const val PREFS = "wolo_c6b1_device_identity"
        private const val PREF_INSTALLATION_ID = "installation_id"
        private const val KEY_ALIAS = "wolo_c6b1_device_identity_p256_v1"
        private const val KEYSTORE = "AndroidKeyStore"
        private val LICENSE_DEVICE_DOMAIN = "WOLO-LITE-DEVICE-V1\u0000".toByteArray(StandardCharsets.UTF_8)
    }
}
