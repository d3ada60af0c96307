/*
 * Inserts a day closure adjustment row through Room, with createQuery giving the ten-column
 * statement and bind copying entity fields into placeholders 1 to 10 in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DayClosureAdjustmentInsertAdapter : EntityInsertAdapter<DayClosureAdjustmentEntity>() {
  /**
   * OR ABORT makes a conflicting insert fail with an error and undo that statement, rather than
   * overwrite an existing adjustment.
   */
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `day_closure_adjustments` (`id`,`closureId`,`currency`,`amountMinor`,`reason`,`operatorCode`,`operatorNameSnapshot`,`previousAdjustmentHash`,`adjustmentHash`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DayClosureAdjustmentEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.closureId)
    statement.bindText(3, entity.currency)
    statement.bindLong(4, entity.amountMinor)
    statement.bindText(5, entity.reason)
    statement.bindText(6, entity.operatorCode)
    statement.bindText(7, entity.operatorNameSnapshot)
    // Both hashes are stored exactly as the entity holds them; no hashing happens here.
    statement.bindText(8, entity.previousAdjustmentHash)
    statement.bindText(9, entity.adjustmentHash)
    statement.bindLong(10, entity.createdAtEpochMs)
  }
}
