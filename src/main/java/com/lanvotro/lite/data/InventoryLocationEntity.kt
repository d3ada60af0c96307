/*
 * Room table of stock locations scoped by organization and site, indexed for listing active ones.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index lets a code repeat across sites but rejects a second one within the same
 * organization and site.
 */
@Entity(
    tableName = "inventory_locations",
    indices = [
        Index(value = ["organizationCode", "siteCode", "active"]),
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class InventoryLocationEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val locationType: String,
    val isDefault: Boolean = false,
    val active: Boolean = true,
    val createdAtEpochMs: Long,
)
