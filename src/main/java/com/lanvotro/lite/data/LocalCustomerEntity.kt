/*
 * Room table of customers scoped by organization and site. customerCode must be unique within a
 * site, and email, phone and name are indexed per site for lookups.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "local_customers",
    indices = [
        Index(value = ["organizationCode", "siteCode", "email"]),
        Index(value = ["organizationCode", "siteCode", "phone"]),
        Index(value = ["organizationCode", "siteCode", "customerCode"], unique = true),
        Index(value = ["organizationCode", "siteCode", "name"])
    ]
)
data class LocalCustomerEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val customerCode: String = "",
    val name: String,
    val phone: String,
    val email: String,
    val createdAtEpochMs: Long,
    val active: Boolean = true,
)
