/*
 * An immutable bundle of the installation ID and public-key fields that
 * DeviceIdentityManager.snapshot() fills.
 */
package com.lanvotro.lite.online

data class DeviceIdentitySnapshot(
    val installationId: String,
    val publicKeyFingerprintSha256: String,
    val publicKeyX509Base64Url: String,
    val keyAlias: String,
)
