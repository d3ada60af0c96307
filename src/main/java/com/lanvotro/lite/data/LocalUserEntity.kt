/*
 * Room row for a local account scoped by organisation and site codes, with credential and lockout
 * fields defaulting to empty or zero.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One username per organisation and site pair; the same username may exist under another site.
 */
@Entity(
    tableName = "local_users",
    indices = [
        Index(value = ["organizationCode", "siteCode", "username"], unique = true)
    ]
)
data class LocalUserEntity(
    @PrimaryKey val id: String,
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
