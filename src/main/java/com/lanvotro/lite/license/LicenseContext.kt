package com.lanvotro.lite.license

/**
 * Outcome of a licence check. payload holds the licence's canonical payload (also on a refusal,
 * once it could be read); modules are the granted modules, empty for a refused licence.
 */
data class LicenseContext(
    val valid: Boolean,
    val status: String,
    val message: String,
    val payload: Map<String, Any?> = emptyMap(),
    val modules: Set<String> = emptySet(),
) {
    val licenseId: String get() = text("license_id")
    val customerName: String get() = text("customer_name")
    val organization: String get() = text("organization")
    val licenseType: String get() = text("license_type")
    val validUntil: String get() = text("valid_until")

    /** A missing or non-text field reads as "". */
    private fun text(key: String): String = payload[key] as? String ?: ""
}
