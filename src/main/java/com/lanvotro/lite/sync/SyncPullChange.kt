/*
 * Immutable value holder for one entity change, with its payload kept as an unparsed string.
 */
package com.lanvotro.lite.sync

data class SyncPullChange(
    val serverSequence: Long,
    val entityType: String,
    val entityId: String,
    val organizationId: String,
    val siteId: String,
    val serverVersion: Long,
    val changeType: String,
    val payloadJson: String,
)
