/*
 * Holds an order context's editable fields, without status, totals, counts, idempotency key or
 * timestamps.
 */
package com.lanvotro.lite.data

data class OpenOrderDraft(
    val contextKey: String,
    val profileCode: String,
    val contextType: String,
    val contextRef: String,
    val contextLabel: String,
    val currency: String,
    val specializedPayloadJson: String,
    val note: String,
    val repeatedItemIds: List<String>
)
