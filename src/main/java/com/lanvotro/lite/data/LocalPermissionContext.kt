/*
 * Immutable snapshot of one user's identity, role and permission strings.
 */
package com.lanvotro.lite.data

data class LocalPermissionContext(
    val userId: String,
    val username: String,
    val displayName: String,
    val roleId: String,
    val roleName: String,
    val permissions: Set<String>
)
