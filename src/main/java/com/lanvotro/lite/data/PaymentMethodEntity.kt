/*
 * Room table of payment methods, each row tied to an account id and scoped by organization and
 * site codes.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per organization, site and code combination, whatever the
 * id.
 */
@Entity(
    tableName = "payment_methods",
    indices = [
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class PaymentMethodEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val methodType: String,
    val accountId: String,
    val isDefault: Boolean = false,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
