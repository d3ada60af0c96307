/*
 * Room row for one payment tied to a sale id; account and payment method ids default to empty
 * strings.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_payments")
data class PaymentEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val mode: String,
    val amountMinor: Long,
    val currency: String,
    val accountId: String = "",
    val paymentMethodId: String = ""
)
