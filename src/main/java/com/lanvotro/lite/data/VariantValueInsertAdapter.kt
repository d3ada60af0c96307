/*
 * Saves a variant value through Room, binding its five fields to createQuery's placeholders in
 * column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VariantValueInsertAdapter : EntityInsertAdapter<VariantValueEntity>() {
  /**
   * OR REPLACE overwrites a conflicting row instead of failing.
   */
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `variant_values` (`id`,`dimensionId`,`value`,`sortOrder`,`active`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: VariantValueEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.dimensionId)
    statement.bindText(3, entity.value)
    // sortOrder is widened to Long, so 3 binds 3, and active is bound as 1 or 0.
    statement.bindLong(4, entity.sortOrder.toLong())
    statement.bindLong(5, if (entity.active) 1L else 0L)
  }
}
