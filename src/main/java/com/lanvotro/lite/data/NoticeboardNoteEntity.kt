/*
 * Room table row for a titled note scoped by organization and site codes.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index's column order suits filtering by organization and site, then sorting by creation
 * time.
 */
@Entity(
    tableName = "noticeboard_notes",
    indices = [
        Index(value = ["organizationCode", "siteCode", "createdAtEpochMs"])
    ]
)
data class NoticeboardNoteEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val title: String,
    val body: String,
    val createdAtEpochMs: Long
)
