package com.lanvotro.lite.data

/**
 * Equality and copy() cover every field, not only id.
 */
data class ActiveBusinessContextEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val profileCode: String,
    val contextType: String,
    val contextRef: String,
    val contextLabel: String,
    val payloadJson: String,
    val updatedAtEpochMs: Long,
)
