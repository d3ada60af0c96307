/*
 * Records a SyncInboxAppliedEntity in sync_inbox_applied through Room. bind places its nine
 * fields, serverSequence first, at the placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncInboxAppliedInsertAdapter: EntityInsertAdapter<SyncInboxAppliedEntity>() {
    /**
     * OR IGNORE skips, without error, a row that clashes on a unique or primary key. Recording the
     * same entry twice keeps the first row and its appliedAtEpochMs.
     */
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `sync_inbox_applied` (`serverSequence`,`entityType`,`entityId`,`organizationId`,`siteId`,`serverVersion`,`changeType`,`payloadSha256`,`appliedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncInboxAppliedEntity) {
        statement.bindLong(1, entity.serverSequence)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityId)
        statement.bindText(4, entity.organizationId)
        statement.bindText(5, entity.siteId)
        statement.bindLong(6, entity.serverVersion)
        statement.bindText(7, entity.changeType)
        statement.bindText(8, entity.payloadSha256)
        statement.bindLong(9, entity.appliedAtEpochMs)
    }
}
