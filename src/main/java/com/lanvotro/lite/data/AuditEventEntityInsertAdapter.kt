/*
 * Writes one audit event as a row of audit_events. Room prepares the statement from createQuery
 * and calls bind for each entity, which fills the five placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AuditEventEntityInsertAdapter() : EntityInsertAdapter<AuditEventEntity>() {
    /**
     * OR ABORT makes an insert that conflicts on a key fail with an error instead of overwriting
     * the stored row.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `audit_events` (`id`,`eventType`,`sourceId`,`message`,`createdAtEpochMs`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AuditEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.eventType)
        statement.bindText(3, entity.sourceId)
        statement.bindText(4, entity.message)
        statement.bindLong(5, entity.createdAtEpochMs)
    }
}
