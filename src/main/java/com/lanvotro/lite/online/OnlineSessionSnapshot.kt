/*
 * Saved online session context; isReady is true only when organization, site and device id are all
 * non-blank.
 */
package com.lanvotro.lite.online

data class OnlineSessionSnapshot(
    val organizationId: String,
    val siteId: String,
    val roles: Set<String>,
    val deviceId: String
) {
    val isReady: Boolean
        get() = organizationId.isNotBlank() && siteId.isNotBlank() && deviceId.isNotBlank()
}
