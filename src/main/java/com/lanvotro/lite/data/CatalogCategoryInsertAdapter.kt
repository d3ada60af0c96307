/*
 * Turns CatalogCategoryEntity into a row of catalog_categories for Room: createQuery returns an
 * INSERT OR REPLACE, and bind sets its seven parameters, so a clashing key replaces the existing
 * row.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CatalogCategoryInsertAdapter : EntityInsertAdapter<CatalogCategoryEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_categories` (`id`,`organizationCode`,`siteCode`,`profileCode`,`name`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CatalogCategoryEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.profileCode)
    statement.bindText(5, entity.name)
    // SQLite has no boolean column type, so active is stored as 1 or 0.
    statement.bindLong(6, if (entity.active) 1L else 0L)
    statement.bindLong(7, entity.createdAtEpochMs)
  }
}
