/*
 * Saves a variant dimension through Room, binding its five fields to createQuery's placeholders in
 * column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VariantDimensionInsertAdapter : EntityInsertAdapter<VariantDimensionEntity>() {
  /**
   * OR REPLACE overwrites a conflicting row instead of failing.
   */
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `variant_dimensions` (`id`,`parentItemId`,`name`,`position`,`active`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: VariantDimensionEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.parentItemId)
    statement.bindText(3, entity.name)
    // position is widened to Long, so 2 binds 2, and active is bound as 1 or 0.
    statement.bindLong(4, entity.position.toLong())
    statement.bindLong(5, if (entity.active) 1L else 0L)
  }
}
