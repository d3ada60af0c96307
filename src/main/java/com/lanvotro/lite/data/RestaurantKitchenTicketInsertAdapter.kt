/*
 * Inserts a restaurant kitchen ticket row through Room with INSERT OR ABORT, so unlike the
 * replacing adapters it never overwrites an existing row. createQuery lists 18 columns, and bind
 * fills each one by position from a single entity.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RestaurantKitchenTicketInsertAdapter : EntityInsertAdapter<RestaurantKitchenTicketEntity>() {
    /**
     * On a constraint conflict, such as a duplicate unique key, OR ABORT stops the statement,
     * undoes its changes and reports an error to the caller instead of skipping or replacing the
     * row.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `restaurant_kitchen_tickets` (`id`,`organizationCode`,`siteCode`,`orderContextKey`,`orderContextLabel`,`sectorId`,`sectorCodeSnapshot`,`sectorNameSnapshot`,`status`,`sequenceNumber`,`productionTicketEnabled`,`printerDeviceIdSnapshot`,`kdsDeviceIdSnapshot`,`note`,`operatorCode`,`createdAtEpochMs`,`updatedAtEpochMs`,`deliveredAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RestaurantKitchenTicketEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.orderContextKey)
        statement.bindText(5, entity.orderContextLabel)
        statement.bindText(6, entity.sectorId)
        statement.bindText(7, entity.sectorCodeSnapshot)
        statement.bindText(8, entity.sectorNameSnapshot)
        statement.bindText(9, entity.status)
        // sequenceNumber is an Int widened to Long, and productionTicketEnabled becomes 1 or 0.
        statement.bindLong(10, entity.sequenceNumber.toLong())
        statement.bindLong(11, if (entity.productionTicketEnabled) 1L else 0L)
        statement.bindText(12, entity.printerDeviceIdSnapshot)
        statement.bindText(13, entity.kdsDeviceIdSnapshot)
        statement.bindText(14, entity.note)
        statement.bindText(15, entity.operatorCode)
        statement.bindLong(16, entity.createdAtEpochMs)
        statement.bindLong(17, entity.updatedAtEpochMs)
        // deliveredAtEpochMs is bound as a Long on every insert, whatever value status holds.
        statement.bindLong(18, entity.deliveredAtEpochMs)
    }
}
