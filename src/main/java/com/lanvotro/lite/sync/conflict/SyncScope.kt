/*
 * Organization and site identifiers that records passed to resolve must match.
 */
package com.lanvotro.lite.sync.conflict

data class SyncScope(
    val organizationId: String,
    val siteId: String,
)
