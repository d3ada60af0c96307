package com.lanvotro.lite.sync.conflict

/**
 * Compared with exact string equality, so case and whitespace count.
 */
data class B5BScope(
    val organizationId: String,
    val siteId: String,
)
