/*
 * Inserts one RegisterReportAllocationEntity as a new register_report_allocations row through
 * Room. bind places each field at the placeholder that matches its column.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RegisterReportAllocationInsertAdapter: EntityInsertAdapter<RegisterReportAllocationEntity>() {
    /**
     * OR ABORT makes a duplicate key or any other constraint clash throw instead of replacing the
     * row, so this adapter writes an allocation row at most once.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `register_report_allocations` (`id`,`reportId`,`currency`,`ruleId`,`ruleNameSnapshot`,`percentageBps`,`amountMinor`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RegisterReportAllocationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.reportId)
        statement.bindText(3, entity.currency)
        statement.bindText(4, entity.ruleId)
        statement.bindText(5, entity.ruleNameSnapshot)
        // percentageBps is widened to Long for bindLong, while amountMinor is already a Long.
        statement.bindLong(6, entity.percentageBps.toLong())
        statement.bindLong(7, entity.amountMinor)
    }
}
