/*
 * Room entity for one row of the site_definitions table; its unique index lets a site code repeat
 * across organizations but never within one.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "site_definitions",
    indices = [
        Index(value = ["organizationCode", "code"], unique = true)
    ]
)
data class SiteDefinitionEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val code: String,
    val name: String,
    val active: Boolean,
    val isDefault: Boolean
)
