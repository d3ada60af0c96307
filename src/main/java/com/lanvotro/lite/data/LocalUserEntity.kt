package com.lanvotro.lite.data

/**
 * organizationCode and siteCode match the column pair that scope discovery checks first.
 */
data class LocalUserEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val username: String,
    val displayName: String,
    val roleId: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long,
    val credentialSaltB64: String = "",
    val credentialHashB64: String = "",
    val credentialIterations: Int = 0,
    val failedLoginCount: Int = 0,
    val lockedUntilEpochMs: Long = 0L,
    val credentialChangedAtEpochMs: Long = 0L
)
