/*
 * Defines a Room table of financial accounts, each belonging to one organization and site, with
 * type, currency scope, default and active flags.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows each account code only once per organization and site, so a second row
 * with the same three values breaks the constraint.
 */
@Entity(
    tableName = "financial_accounts",
    indices = [
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class FinancialAccountEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val accountType: String,
    val currencyScope: String,
    val isDefault: Boolean = false,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
