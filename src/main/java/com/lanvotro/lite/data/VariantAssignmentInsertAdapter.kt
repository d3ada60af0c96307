/*
 * Lets Room write VariantAssignmentEntity rows into variant_assignments with INSERT OR REPLACE,
 * and bind sets all four text columns by position. A key clash replaces the stored assignment.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VariantAssignmentInsertAdapter : EntityInsertAdapter<VariantAssignmentEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `variant_assignments` (`id`,`variantItemId`,`dimensionId`,`valueId`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: VariantAssignmentEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.variantItemId)
    statement.bindText(3, entity.dimensionId)
    statement.bindText(4, entity.valueId)
  }
}
