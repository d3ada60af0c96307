/*
 * Room row in table local_sales for one sale, keyed by a string id, holding amounts as Long minor
 * units along with snapshots of the customer and payment details.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An unset subtotalMinor takes the value of totalMinor, so totalMinor 1500 gives subtotalMinor
 * 1500; new rows start with syncState LOCAL_PENDING.
 */
@Entity(tableName = "local_sales")
data class SaleEntity(
    @PrimaryKey val id: String,
    val idempotencyKey: String,
    val profileCode: String,
    val organizationCode: String,
    val siteCode: String,
    val operatorCode: String,
    val currency: String,
    val totalMinor: Long,
    val netTotalMinor: Long = 0,
    val taxTotalMinor: Long = 0,
    val paymentMethodCode: String = "",
    val paymentAccountId: String = "",
    val fxSnapshot: String,
    val createdAtEpochMs: Long,
    val syncState: String = "LOCAL_PENDING",
    val subtotalMinor: Long = totalMinor,
    val discountTotalMinor: Long = 0,
    val checkoutMode: String = "QUICK",
    val discountType: String = "NONE",
    val discountValue: Long = 0,
    val promotionCode: String = "",
    val customerId: String = "",
    val customerNameSnapshot: String = "",
    val customerPhoneSnapshot: String = "",
    val customerEmailSnapshot: String = "",
    val registerCode: String = "REG-01"
)
