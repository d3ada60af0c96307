package com.lanvotro.lite.data

/**
 * Only reportFontMode has a default ("AUTO"), so constructor calls may leave it out; every other
 * setting must be passed explicitly.
 */
data class ReceiptConfigurationEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val businessName: String,
    val addressLine: String,
    val phone: String,
    val email: String,
    val taxIdLabel: String,
    val headerText: String,
    val footerText: String,
    val paperWidthMm: Int,
    val reportFontMode: String = "AUTO",
    val copies: Int,
    val autoPrintQuickSale: Boolean,
    val printLogo: Boolean,
    val showTax: Boolean,
    val showOperator: Boolean,
    val showCustomer: Boolean,
    val showVariantUom: Boolean,
    val showPayment: Boolean,
    val defaultPrinterDeviceId: String,
    val updatedAtEpochMs: Long
)
