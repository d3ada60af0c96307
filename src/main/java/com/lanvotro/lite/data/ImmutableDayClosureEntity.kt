package com.lanvotro.lite.data

/**
 * Register and operator are stored as code and name strings, not as LocalRegisterEntity, so this
 * row holds plain values only.
 */
data class ImmutableDayClosureEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val registerCode: String,
    val registerNameSnapshot: String,
    val businessDate: String,
    val fromEpochMs: Long,
    val toEpochMs: Long,
    val status: String,
    val operatorCode: String,
    val operatorNameSnapshot: String,
    val previousClosureHash: String,
    val closureHash: String,
    val reportText: String,
    val closedAtEpochMs: Long,
)
