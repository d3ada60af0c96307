/*
 * Room entity for a named percentage rule scoped to one organization and site, carrying an active
 * flag and a sort order.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The first index covers filtering by organization, site and active flag with ordering by
 * sortOrder; the second allows only one rule per name within an organization and site.
 */
@Entity(
    tableName = "sales_allocation_rules",
    indices = [
        Index(value = ["organizationCode", "siteCode", "active", "sortOrder"]),
        Index(value = ["organizationCode", "siteCode", "name"], unique = true)
    ]
)
data class SalesAllocationRuleEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val percentageBps: Int,
    val sortOrder: Int,
    val active: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
