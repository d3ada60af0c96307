/*
 * Records one entity change with its generation, organization, site, acting user, operation type
 * and epoch-millisecond time.
 */
package com.lanvotro.lite.sync

data class TransactionMarker(
    val entityType: String,
    val entityId: String,
    val generation: Long,
    val organizationId: String,
    val siteId: String,
    val actorUserId: String,
    val operationType: String,
    val changedAtEpochMs: Long,
)
