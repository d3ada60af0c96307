/*
 * Fixed identifiers shared by licence checks and activation requests: the product code, the
 * schemas of licence and request documents, and the key id that hasActiveSignerKey looks for.
 */
package com.lanvotro.lite.domain

/**
 * Contrat licence minimal pour WOLO Lite.
 */
object LicenseContract {
    const val PRODUCT_CODE: String = "WOLO_LITE"
    const val SCHEMA: String = "wolo-license/1"
    const val REQUEST_SCHEMA: String = "wolo-activation-request/1"
    const val ACTIVE_SIGNER_KEY_ID: String = "0F76D919E091130E"
    const val B1_STATUS: String = "C6_B1D_R2R_ROTATED_SIGNER_TRUST"
    const val ENFORCEMENT_ENABLED: Boolean = true
}
