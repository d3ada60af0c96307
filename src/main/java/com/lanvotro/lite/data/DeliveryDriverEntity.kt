/*
 * Room table row for one delivery driver, with a string id and scoped to an organization and site.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A driver code may appear only once per organization and site, so inserting a duplicate violates
 * the second index; names may repeat.
 */
@Entity(
    tableName = "delivery_drivers",
    indices = [
        Index(value = ["organizationCode", "siteCode", "name"]),
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class DeliveryDriverEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val phone: String,
    val active: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
