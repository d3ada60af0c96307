/*
 * An immutable snapshot of one synced record's identity, version, payload hash, deletion flag and
 * optional actor.
 */
package com.lanvotro.lite.sync.conflict

data class VersionedRecord(
    val organizationId: String,
    val siteId: String,
    val entityType: String,
    val recordId: String,
    val version: Long,
    val payloadHash: String,
    val tombstone: Boolean = false,
    val actorUserId: String? = null,
)
