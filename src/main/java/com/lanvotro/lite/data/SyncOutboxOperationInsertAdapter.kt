/*
 * Inserts one SyncOutboxOperationEntity into sync_outbox_operations through Room. createQuery
 * returns an INSERT OR IGNORE over twenty-three columns, and bind copies every field to the
 * placeholder at the same position. baseVersion is the one field with a null branch. schemaVersion
 * and attemptCount are widened with toLong before binding.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncOutboxOperationInsertAdapter: EntityInsertAdapter<SyncOutboxOperationEntity>() {
    /**
     * OR IGNORE skips, without error, a row that clashes on a unique or primary key. Enqueueing an
     * operation whose key is already stored leaves the stored row unchanged, including its state,
     * attemptCount and lease fields.
     */
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `sync_outbox_operations` (`operationId`,`entityType`,`entityId`,`operationType`,`organizationId`,`siteId`,`actorUserId`,`baseVersion`,`occurredAtClientEpochMs`,`schemaVersion`,`payloadJson`,`payloadSha256`,`state`,`attemptCount`,`nextAttemptAtEpochMs`,`leaseToken`,`leaseUntilEpochMs`,`lastOutcome`,`lastErrorCode`,`lastErrorMessage`,`serverResultJson`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxOperationEntity) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityId)
        statement.bindText(4, entity.operationType)
        statement.bindText(5, entity.organizationId)
        statement.bindText(6, entity.siteId)
        statement.bindText(7, entity.actorUserId)
        // baseVersion is copied to a local so the smart cast to Long holds after the null check. A
        // null is written as SQL NULL rather than as a number.
        val baseVersion = entity.baseVersion
        if (baseVersion == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, baseVersion)
        }
        statement.bindLong(9, entity.occurredAtClientEpochMs)
        statement.bindLong(10, entity.schemaVersion.toLong())
        statement.bindText(11, entity.payloadJson)
        statement.bindText(12, entity.payloadSha256)
        statement.bindText(13, entity.state)
        // attemptCount is widened to Long, and the timestamps on either side are bound as they
        // are.
        statement.bindLong(14, entity.attemptCount.toLong())
        statement.bindLong(15, entity.nextAttemptAtEpochMs)
        statement.bindText(16, entity.leaseToken)
        statement.bindLong(17, entity.leaseUntilEpochMs)
        statement.bindText(18, entity.lastOutcome)
        statement.bindText(19, entity.lastErrorCode)
        statement.bindText(20, entity.lastErrorMessage)
        statement.bindText(21, entity.serverResultJson)
        statement.bindLong(22, entity.createdAtEpochMs)
        statement.bindLong(23, entity.updatedAtEpochMs)
    }
}
