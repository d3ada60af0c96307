/*
 * Bundles a nullable workspace config with a list of sales screen rows.
 */
package com.lanvotro.lite.data

data class CommercialWorkspaceSnapshot(
    val config: CommercialWorkspaceConfigEntity?,
    val screens: List<CommercialSalesScreenEntity>
)
