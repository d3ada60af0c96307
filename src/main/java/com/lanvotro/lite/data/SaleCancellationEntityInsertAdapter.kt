/*
 * Records one cancellation of a sale in sale_cancellations. The row holds who cancelled it, when
 * and why, plus the permission used, a correlation id and a sync state.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SaleCancellationEntityInsertAdapter() : EntityInsertAdapter<SaleCancellationEntity>() {
    /**
     * OR ABORT makes an insert that conflicts on a key fail with an error instead of replacing an
     * earlier cancellation row.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `sale_cancellations` (`id`,`saleId`,`organizationCode`,`siteCode`,`cancelledByOperatorCode`,`cancelledAtEpochMs`,`reason`,`permissionUsed`,`correlationId`,`syncState`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SaleCancellationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.saleId)
        statement.bindText(3, entity.organizationCode)
        statement.bindText(4, entity.siteCode)
        statement.bindText(5, entity.cancelledByOperatorCode)
        // The timestamp is the only Long here. It is bound at position 6, between the operator and
        // the reason, matching the column list.
        statement.bindLong(6, entity.cancelledAtEpochMs)
        statement.bindText(7, entity.reason)
        statement.bindText(8, entity.permissionUsed)
        statement.bindText(9, entity.correlationId)
        statement.bindText(10, entity.syncState)
    }
}
