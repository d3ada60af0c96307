/*
 * Writes SchoolLocalFeeEntity rows into school_local_fees for Room using INSERT OR ABORT, so a fee
 * whose unique or primary key already exists is rejected with a constraint error rather than
 * replaced. bind fills the ten parameters in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SchoolLocalFeeInsertAdapter : EntityInsertAdapter<SchoolLocalFeeEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `school_local_fees` (`id`,`organizationCode`,`siteCode`,`studentName`,`className`,`period`,`amountMinor`,`currency`,`paid`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SchoolLocalFeeEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.studentName)
    statement.bindText(5, entity.className)
    statement.bindText(6, entity.period)
    statement.bindLong(7, entity.amountMinor)
    statement.bindText(8, entity.currency)
    // paid is stored as 1 for true and 0 for false.
    statement.bindLong(9, if (entity.paid) 1L else 0L)
    statement.bindLong(10, entity.createdAtEpochMs)
  }
}
