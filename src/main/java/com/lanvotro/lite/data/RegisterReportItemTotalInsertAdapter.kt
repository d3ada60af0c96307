/*
 * Inserts one RegisterReportItemTotalEntity into register_report_item_totals through Room,
 * aborting on any constraint clash. bind fills the eight placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RegisterReportItemTotalInsertAdapter: EntityInsertAdapter<RegisterReportItemTotalEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `register_report_item_totals` (`id`,`reportId`,`currency`,`itemId`,`designationSnapshot`,`itemTypeSnapshot`,`quantity`,`grossMinor`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RegisterReportItemTotalEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.reportId)
        statement.bindText(3, entity.currency)
        statement.bindText(4, entity.itemId)
        statement.bindText(5, entity.designationSnapshot)
        statement.bindText(6, entity.itemTypeSnapshot)
        // quantity is widened to Long for bindLong, while grossMinor is passed as is because it is
        // already a Long.
        statement.bindLong(7, entity.quantity.toLong())
        statement.bindLong(8, entity.grossMinor)
    }
}
