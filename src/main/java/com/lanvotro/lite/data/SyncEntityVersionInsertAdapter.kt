/*
 * Records a SyncEntityVersionEntity in sync_entity_versions through Room. bind places the eight
 * fields at the placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncEntityVersionInsertAdapter: EntityInsertAdapter<SyncEntityVersionEntity>() {
    /**
     * OR REPLACE lets each write overwrite a stored row that clashes on a unique or primary key,
     * so the table keeps only the last values written for that key.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_entity_versions` (`entityType`,`entityId`,`organizationId`,`siteId`,`serverVersion`,`tombstone`,`payloadSha256`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncEntityVersionEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityId)
        statement.bindText(3, entity.organizationId)
        statement.bindText(4, entity.siteId)
        statement.bindLong(5, entity.serverVersion)
        // tombstone is stored as 1 for true and 0 for false.
        statement.bindLong(6, if (entity.tombstone) 1L else 0L)
        statement.bindText(7, entity.payloadSha256)
        statement.bindLong(8, entity.updatedAtEpochMs)
    }
}
