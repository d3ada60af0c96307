/*
 * Saves a SalesAllocationRuleEntity into sales_allocation_rules through Room, binding its nine
 * fields to the placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SalesAllocationRuleInsertAdapter: EntityInsertAdapter<SalesAllocationRuleEntity>() {
    /**
     * OR REPLACE deletes any row that clashes on a unique or primary key before inserting. Saving
     * a rule with an existing key therefore replaces the whole row, createdAtEpochMs included.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sales_allocation_rules` (`id`,`organizationCode`,`siteCode`,`name`,`percentageBps`,`sortOrder`,`active`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SalesAllocationRuleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.name)
        statement.bindLong(5, entity.percentageBps.toLong())
        statement.bindLong(6, entity.sortOrder.toLong())
        // active is stored as 1 for true and 0 for false.
        statement.bindLong(7, if (entity.active) 1L else 0L)
        statement.bindLong(8, entity.createdAtEpochMs)
        statement.bindLong(9, entity.updatedAtEpochMs)
    }
}
