package com.lanvotro.lite.data

/**
 * active defaults to true, but createdAtEpochMs must always be supplied.
 */
data class CatalogCategoryEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val profileCode: String,
    val name: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long,
)
