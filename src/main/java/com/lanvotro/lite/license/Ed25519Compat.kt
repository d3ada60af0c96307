package com.lanvotro.lite.license

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Ed25519 through the JDK's "Ed25519" KeyFactory and Signature (on Android, API 33+). Keys are
 * handled raw (32 bytes); PEM files hold them as X.509 SubjectPublicKeyInfo.
 */
object Ed25519Compat {
    /** DER header of an Ed25519 SubjectPublicKeyInfo (OID 1.3.101.112), followed by the raw key. */
    private val SPKI_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /** Throws IllegalArgumentException when the text holds no Ed25519 public key. */
    fun rawPublicKeyFromPem(pem: ByteArray): ByteArray {
        val body = Regex("-----BEGIN PUBLIC KEY-----(.*?)-----END PUBLIC KEY-----", RegexOption.DOT_MATCHES_ALL)
            .find(pem.toString(Charsets.UTF_8))
            ?.groupValues?.get(1)
            ?: throw IllegalArgumentException("Aucune clé publique PEM.")
        val der = Base64.getMimeDecoder().decode(body.trim())
        require(der.size == SPKI_PREFIX.size + 32 && der.copyOf(SPKI_PREFIX.size).contentEquals(SPKI_PREFIX)) {
            "Clé publique Ed25519 invalide."
        }
        return der.copyOfRange(SPKI_PREFIX.size, der.size)
    }

    /** First 8 bytes of the key's SHA-256, as 16 upper-case hex digits. */
    fun keyId(rawPublicKey: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(rawPublicKey).take(8).joinToString("") { "%02X".format(it) }

    /**
     * The signature may be standard or URL-safe Base64, with or without padding. Any failure
     * (bad key, bad encoding, no Ed25519 on the platform) reads as an invalid signature.
     */
    fun verify(rawPublicKey: ByteArray, signatureB64: String, message: ByteArray): Boolean = runCatching {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(SPKI_PREFIX + rawPublicKey))
        val signature = Base64.getDecoder().decode(signatureB64.trim().replace('-', '+').replace('_', '/'))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(message)
            verify(signature)
        }
    }.getOrDefault(false)
}
