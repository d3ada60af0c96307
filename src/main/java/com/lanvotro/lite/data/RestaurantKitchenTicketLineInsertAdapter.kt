/*
 * Inserts a kitchen ticket line through Room with INSERT OR ABORT, so a line that conflicts on a
 * unique key makes the insert fail with an error instead of being skipped or overwritten.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RestaurantKitchenTicketLineInsertAdapter : EntityInsertAdapter<RestaurantKitchenTicketLineEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `restaurant_kitchen_ticket_lines` (`id`,`ticketId`,`orderContextKey`,`itemId`,`designationSnapshot`,`quantity`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RestaurantKitchenTicketLineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ticketId)
        statement.bindText(3, entity.orderContextKey)
        statement.bindText(4, entity.itemId)
        statement.bindText(5, entity.designationSnapshot)
        // quantity is an Int widened to Long, so 3 is stored as 3.
        statement.bindLong(6, entity.quantity.toLong())
    }
}
