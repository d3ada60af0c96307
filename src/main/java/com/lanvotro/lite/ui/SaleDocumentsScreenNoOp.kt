/*
 * Callback that does nothing when invoked, for any place that needs a () -> Unit.
 */
package com.lanvotro.lite.ui

internal object SaleDocumentsScreenNoOp : () -> Unit {
    override fun invoke() {
        Unit
    }
}
