/*
 * Sync connection settings; isReady is true only when all four fields are non-blank and baseUrl
 * passes isHttpsBaseUrl.
 */
package com.lanvotro.lite.sync

import java.net.URI

data class SyncRuntimeConfig(
    val baseUrl: String,
    val accessToken: String,
    val organizationId: String,
    val siteId: String,
) {
    val isReady: Boolean
        get() = baseUrl.isNotBlank() &&
            accessToken.isNotBlank() &&
            organizationId.isNotBlank() &&
            siteId.isNotBlank() &&
            isHttpsBaseUrl(baseUrl)

    companion object {
        // Any URI parse error yields false. A non-https scheme, a missing or blank host, or user
        // info before the host also fails.
        fun isHttpsBaseUrl(value: String): Boolean =
            runCatching {
                val uri = URI(value.trim())
                uri.scheme.equals("https", ignoreCase = true) &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null
            }.getOrDefault(false)
    }
}
