/*
 * Plain holder of an open order's context fields, currency and a JSON payload string.
 */
package com.lanvotro.lite.data

data class OpenOrderTarget(
    val contextKey: String,
    val contextType: String,
    val contextRef: String,
    val contextLabel: String,
    val currency: String,
    val specializedPayloadJson: String,
)
