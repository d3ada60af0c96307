/*
 * Room table row for one priced delivery method, scoped to an organization and site.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A method code may appear only once per organization and site; the unique index rejects a
 * duplicate, while names may repeat.
 */
@Entity(
    tableName = "delivery_methods",
    indices = [
        Index(value = ["organizationCode", "siteCode", "name"]),
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
/**
 * The price is stored as whole US cents, so a baseUsdCents of 250 means 2.50 USD.
 */
data class DeliveryMethodEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val baseUsdCents: Long,
    val active: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
