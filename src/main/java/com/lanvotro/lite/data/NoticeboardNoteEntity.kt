package com.lanvotro.lite.data

/**
 * Equality covers every field, so notes sharing an id but differing in body are unequal.
 */
data class NoticeboardNoteEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val title: String,
    val body: String,
    val createdAtEpochMs: Long
)
