/*
 * Room table of expenses per organization and site, indexed together with creation time. Amounts
 * are stored as Long minor units beside a currency code.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "local_expenses",
    indices = [
        Index(value = ["organizationCode", "siteCode", "createdAtEpochMs"])
    ]
)
data class LocalExpenseEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val label: String,
    val category: String,
    val amountMinor: Long,
    val currency: String,
    val createdAtEpochMs: Long,
    val accountId: String = "",
    val registerCode: String = "REG-01",
)
