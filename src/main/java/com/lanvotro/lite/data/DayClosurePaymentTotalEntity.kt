/*
 * Room table holding a day closure's stored payment totals, split by currency and payment method.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index permits only one row per closure, currency and payment method combination.
 */
@Entity(
    tableName = "day_closure_payment_totals",
    indices = [
        Index(value = ["closureId", "currency", "paymentMethodCode"], unique = true)
    ]
)
data class DayClosurePaymentTotalEntity(
    @PrimaryKey val id: String,
    val closureId: String,
    val currency: String,
    val paymentMethodCode: String,
    val amountMinor: Long,
)
