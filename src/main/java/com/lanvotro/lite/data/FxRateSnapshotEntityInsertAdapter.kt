/*
 * Writes an FxRateSnapshotEntity as one row of fx_rate_snapshots, tied to its sale by saleId, and
 * binds its five fields in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class FxRateSnapshotEntityInsertAdapter() : EntityInsertAdapter<FxRateSnapshotEntity>() {
    /**
     * An insert that conflicts on a key aborts with an error. The snapshot is bound as text, so it
     * is stored exactly as the entity holds it.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `fx_rate_snapshots` (`id`,`saleId`,`currency`,`snapshot`,`createdAtEpochMs`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FxRateSnapshotEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.saleId)
        statement.bindText(3, entity.currency)
        statement.bindText(4, entity.snapshot)
        statement.bindLong(5, entity.createdAtEpochMs)
    }
}
