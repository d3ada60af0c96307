/*
 * Holds the local organisation and site identifiers and rejects use until neither is blank.
 */
package com.lanvotro.lite.data

data class LocalScope(
    val organizationId: String,
    val siteId: String,
) {
    val isReady: Boolean
        get() = organizationId.isNotBlank() && siteId.isNotBlank()

    fun requireReady(): LocalScope {
        require(isReady) { "Organisation/site local non configuré." }
        return this
    }
}
