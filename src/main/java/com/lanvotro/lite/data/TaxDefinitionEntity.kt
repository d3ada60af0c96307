/*
 * Defines the Room table of tax definitions, each storing its rate as an integer rateBps and a
 * priceMode string.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes an insert fail for a repeated name within one organization and site, even
 * when its id differs.
 */
@Entity(
    tableName = "tax_definitions",
    indices = [
        Index(value = ["organizationCode", "siteCode", "name"], unique = true)
    ]
)
data class TaxDefinitionEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val rateBps: Int,
    val priceMode: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long,
)
