/*
 * Inserts PharmacyLocalLotEntity rows into pharmacy_local_lots through Room, where OR ABORT turns
 * a duplicate unique or primary key into a constraint error.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PharmacyLocalLotInsertAdapter : EntityInsertAdapter<PharmacyLocalLotEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `pharmacy_local_lots` (`id`,`organizationCode`,`siteCode`,`productName`,`lotCode`,`expiryEpochMs`,`quantity`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PharmacyLocalLotEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.productName)
    statement.bindText(5, entity.lotCode)
    statement.bindLong(6, entity.expiryEpochMs)
    // quantity is an Int widened to Long for binding, while expiryEpochMs and createdAtEpochMs are
    // already longs.
    statement.bindLong(7, entity.quantity.toLong())
    statement.bindLong(8, entity.createdAtEpochMs)
  }
}
