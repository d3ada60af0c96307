/*
 * Inserts ClinicLocalActEntity rows into clinic_local_acts through Room, with createQuery giving
 * the SQL and bind setting its nine parameters in column order. Unlike the OR REPLACE adapters, OR
 * ABORT makes a clash on a unique or primary key fail the statement with a constraint error, and
 * the stored row stays unchanged.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ClinicLocalActInsertAdapter : EntityInsertAdapter<ClinicLocalActEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `clinic_local_acts` (`id`,`organizationCode`,`siteCode`,`patientName`,`actLabel`,`payer`,`amountMinor`,`currency`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ClinicLocalActEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.patientName)
    statement.bindText(5, entity.actLabel)
    statement.bindText(6, entity.payer)
    // amountMinor is bound as a long integer, so no rounding happens on the way in.
    statement.bindLong(7, entity.amountMinor)
    statement.bindText(8, entity.currency)
    statement.bindLong(9, entity.createdAtEpochMs)
  }
}
