/*
 * Room table row holding one active context per organization, site and profile, with its type,
 * reference, label and JSON payload.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row for each organization, site and profile combination.
 */
@Entity(
    tableName = "active_business_contexts",
    indices = [
        Index(value = ["organizationCode", "siteCode", "profileCode"], unique = true)
    ]
)
data class ActiveBusinessContextEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val profileCode: String,
    val contextType: String,
    val contextRef: String,
    val contextLabel: String,
    val payloadJson: String,
    val updatedAtEpochMs: Long,
)
