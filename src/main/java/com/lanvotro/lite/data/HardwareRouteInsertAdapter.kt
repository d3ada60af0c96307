/*
 * Persists a hardware route row through Room with INSERT OR REPLACE, so a row that conflicts on a
 * unique key is removed and the new one stored. bind fills eight placeholders in the order of the
 * column list.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class HardwareRouteInsertAdapter : EntityInsertAdapter<HardwareRouteEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `hardware_routes` (`id`,`organizationCode`,`siteCode`,`profileCode`,`roleCode`,`deviceId`,`enabled`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: HardwareRouteEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.profileCode)
        statement.bindText(5, entity.roleCode)
        statement.bindText(6, entity.deviceId)
        // enabled binds as 1 for true and 0 for false.
        statement.bindLong(7, if (entity.enabled) 1L else 0L)
        statement.bindLong(8, entity.updatedAtEpochMs)
    }
}
