package com.lanvotro.lite.data

/**
 * Both timestamps are epoch milliseconds, held as separate Long fields.
 */
data class CommercialWorkspaceConfigEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val businessName: String,
    val onboardingVersion: Int,
    val completedAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
