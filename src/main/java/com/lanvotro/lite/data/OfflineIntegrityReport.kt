/*
 * Holds the result of one integrity check over locally stored data: one count per kind of
 * inconsistency, such as orphaned rows, total mismatches, duplicate idempotency keys or bad
 * statuses, plus when the check ran. The issue total and the health flag are computed from these
 * counts each time they are read, so they always match the stored counts.
 */
package com.lanvotro.lite.data

/**
 * A new count field must also be added to issueCount, or it will not affect healthy.
 */
data class OfflineIntegrityReport(
    val orphanSaleLines: Int,
    val orphanPayments: Int,
    val orphanSaleStockMovements: Int,
    val orphanSpecializedContexts: Int,
    val orphanFxSnapshots: Int,
    val orphanSaleOutbox: Int,
    val orphanOpenOrderLines: Int,
    val profilesWithMultipleActiveOrders: Int,
    val invalidOpenOrderStatuses: Int,
    val grossTotalMismatches: Int,
    val netTotalMismatches: Int,
    val taxTotalMismatches: Int,
    val paymentTotalMismatches: Int,
    val salesMissingFxSnapshot: Int,
    val nonStandardSalesMissingContext: Int,
    val serviceSaleStockMovements: Int,
    val duplicateSaleIdempotency: Int,
    val duplicateSaleOutboxIdempotency: Int,
    val emptyOutboxPayloads: Int,
    val stockMovementsUnknownLocation: Int,
    val orphanInventoryTransferLines: Int,
    val invalidInventoryTransferStatuses: Int,
    val receivedTransferImbalances: Int,
    val invalidCheckoutModes: Int,
    val invalidSaleDiscountMath: Int,
    val invalidLineDiscounts: Int,
    val invalidImmutableDayClosureStatuses: Int,
    val orphanDayClosureCurrencyTotals: Int,
    val orphanDayClosurePaymentTotals: Int,
    val orphanDayClosureTaxTotals: Int,
    val orphanDayClosureAdjustments: Int,
    val immutableDayClosureHashMismatches: Int,
    val checkedAtEpochMs: Long,
) {
    /**
     * Adds every count field but not checkedAtEpochMs; for example, orphanPayments = 2 and
     * taxTotalMismatches = 1 with all others 0 gives 3.
     */
    val issueCount: Int
        get() = orphanSaleLines + orphanPayments + orphanSaleStockMovements + orphanSpecializedContexts +
            orphanFxSnapshots + orphanSaleOutbox + orphanOpenOrderLines + profilesWithMultipleActiveOrders +
            invalidOpenOrderStatuses + grossTotalMismatches + netTotalMismatches + taxTotalMismatches +
            paymentTotalMismatches + salesMissingFxSnapshot + nonStandardSalesMissingContext +
            serviceSaleStockMovements + duplicateSaleIdempotency + duplicateSaleOutboxIdempotency +
            emptyOutboxPayloads + stockMovementsUnknownLocation + orphanInventoryTransferLines +
            invalidInventoryTransferStatuses + receivedTransferImbalances + invalidCheckoutModes +
            invalidSaleDiscountMath + invalidLineDiscounts + invalidImmutableDayClosureStatuses +
            orphanDayClosureCurrencyTotals + orphanDayClosurePaymentTotals + orphanDayClosureTaxTotals +
            orphanDayClosureAdjustments + immutableDayClosureHashMismatches

    /**
     * True only when every summed count adds up to exactly zero.
     */
    val healthy: Boolean get() = issueCount == 0
}
