/*
 * Writes TaxDefinitionEntity rows into tax_definitions for Room with INSERT OR REPLACE, so a
 * clashing unique or primary key replaces the stored tax.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class TaxDefinitionInsertAdapter : EntityInsertAdapter<TaxDefinitionEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tax_definitions` (`id`,`organizationCode`,`siteCode`,`name`,`rateBps`,`priceMode`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TaxDefinitionEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.name)
    // rateBps is an Int widened to Long, so the stored integer is exactly the entity's value, with
    // no scaling.
    statement.bindLong(5, entity.rateBps.toLong())
    statement.bindText(6, entity.priceMode)
    statement.bindLong(7, if (entity.active) 1L else 0L)
    statement.bindLong(8, entity.createdAtEpochMs)
  }
}
