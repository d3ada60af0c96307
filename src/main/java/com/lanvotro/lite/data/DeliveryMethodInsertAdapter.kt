/*
 * Saves a delivery method entity through Room: createQuery gives a nine-column insert, and bind
 * fills placeholders 1 to 9 from the entity in that order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DeliveryMethodInsertAdapter : EntityInsertAdapter<DeliveryMethodEntity>() {
  /**
   * OR REPLACE overwrites an existing row on a key or unique conflict instead of failing.
   */
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `delivery_methods` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`baseUsdCents`,`active`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DeliveryMethodEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.code)
    statement.bindText(5, entity.name)
    // baseUsdCents is bound as the stored integer as-is, and active follows as 1 or 0.
    statement.bindLong(6, entity.baseUsdCents)
    statement.bindLong(7, if (entity.active) 1L else 0L)
    statement.bindLong(8, entity.createdAtEpochMs)
    statement.bindLong(9, entity.updatedAtEpochMs)
  }
}
