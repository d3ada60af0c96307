/*
 * Defines the Room table for one stored day closure per register and business date, with its
 * report text and hashes.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per organization, site, register and business date, so a
 * second insert for the same key conflicts. The other index serves lookups by organization and
 * site over closedAtEpochMs.
 */
@Entity(
    tableName = "immutable_day_closures",
    indices = [
        Index(value = ["organizationCode", "siteCode", "closedAtEpochMs"]),
        Index(value = ["organizationCode", "siteCode", "registerCode", "businessDate"], unique = true)
    ]
)
data class ImmutableDayClosureEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val registerCode: String,
    val registerNameSnapshot: String,
    val businessDate: String,
    val fromEpochMs: Long,
    val toEpochMs: Long,
    val status: String,
    val operatorCode: String,
    val operatorNameSnapshot: String,
    val previousClosureHash: String,
    val closureHash: String,
    val reportText: String,
    val closedAtEpochMs: Long,
)
