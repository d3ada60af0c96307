/*
 * Writes a hardware device row through Room and replaces any conflicting row, so saving the same
 * device again overwrites all thirteen columns, including createdAtEpochMs. createQuery gives the
 * statement, and bind fills positions 1 to 13 from the entity in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class HardwareDeviceInsertAdapter : EntityInsertAdapter<HardwareDeviceEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `hardware_devices` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`deviceType`,`transport`,`endpoint`,`capabilityCsv`,`driverMode`,`enabled`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: HardwareDeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.code)
        statement.bindText(5, entity.name)
        statement.bindText(6, entity.deviceType)
        statement.bindText(7, entity.transport)
        statement.bindText(8, entity.endpoint)
        // capabilityCsv is bound as one text value; this adapter neither splits nor checks it.
        statement.bindText(9, entity.capabilityCsv)
        statement.bindText(10, entity.driverMode)
        // enabled is stored as 1 or 0, and both timestamps are bound unchanged as Long values.
        statement.bindLong(11, if (entity.enabled) 1L else 0L)
        statement.bindLong(12, entity.createdAtEpochMs)
        statement.bindLong(13, entity.updatedAtEpochMs)
    }
}
