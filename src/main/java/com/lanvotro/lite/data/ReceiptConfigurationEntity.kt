/*
 * Room entity for one row of the receipt_configuration table, holding receipt text, paper and
 * printing settings, display toggles and a default printer id for an organization and site pair.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one configuration per organizationCode and siteCode pair, while
 * id stays the separate primary key.
 */
@Entity(
    tableName = "receipt_configuration",
    indices = [
        Index(value = ["organizationCode", "siteCode"], unique = true)
    ]
)
/**
 * Only reportFontMode has a default, "AUTO", so every other field must be supplied when
 * constructing a row.
 */
data class ReceiptConfigurationEntity(
    @PrimaryKey val id: String,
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
