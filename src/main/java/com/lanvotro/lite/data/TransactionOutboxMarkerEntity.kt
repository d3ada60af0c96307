package com.lanvotro.lite.data

/**
 * Data class equality and hashCode compare all eleven fields, including state and lastError.
 */
data class TransactionOutboxMarkerEntity(
    val entityType: String,
    val entityId: String,
    val generation: Long,
    val organizationId: String,
    val siteId: String,
    val actorUserId: String,
    val operationType: String,
    val state: String,
    val changedAtEpochMs: Long,
    val lastOperationId: String,
    val lastError: String,
)
