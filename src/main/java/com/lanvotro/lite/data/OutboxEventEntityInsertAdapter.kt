/*
 * Queues an outbox event as one row of outbox_events, binding seven fields that include its
 * idempotency key, payload and state.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OutboxEventEntityInsertAdapter() : EntityInsertAdapter<OutboxEventEntity>() {
    /**
     * OR ABORT makes a second insert that conflicts on a key fail with an error. The existing row,
     * including its state, is left unchanged.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `outbox_events` (`id`,`eventType`,`sourceId`,`idempotencyKey`,`payloadJson`,`state`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.eventType)
        statement.bindText(3, entity.sourceId)
        statement.bindText(4, entity.idempotencyKey)
        statement.bindText(5, entity.payloadJson)
        statement.bindText(6, entity.state)
        statement.bindLong(7, entity.createdAtEpochMs)
    }
}
