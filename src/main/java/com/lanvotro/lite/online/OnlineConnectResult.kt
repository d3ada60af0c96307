/*
 * A value holder for organization, site and device IDs, role names, and a nullable request ID.
 */
package com.lanvotro.lite.online

data class OnlineConnectResult(
    val organizationId: String,
    val siteId: String,
    val roles: Set<String>,
    val deviceId: String,
    val requestId: String?,
)
