/*
 * Room row recording a workspace's setup: business name, onboarding version and epoch-millisecond
 * completion and update times.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per organization and site pair.
 */
@Entity(
    tableName = "commercial_workspace_config",
    indices = [
        Index(value = ["organizationCode", "siteCode"], unique = true)
    ]
)
data class CommercialWorkspaceConfigEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val businessName: String,
    val onboardingVersion: Int,
    val completedAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
