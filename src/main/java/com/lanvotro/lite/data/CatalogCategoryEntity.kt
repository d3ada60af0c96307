/*
 * Room row for a named catalog category scoped to an organization, site and profile.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A name can repeat across scopes but appears only once within the same organization, site and
 * profile.
 */
@Entity(
    tableName = "catalog_categories",
    indices = [
        Index(value = ["organizationCode", "siteCode", "profileCode", "name"], unique = true)
    ]
)
data class CatalogCategoryEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val profileCode: String,
    val name: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long,
)
