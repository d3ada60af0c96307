package com.lanvotro.lite.data

class LocalSalesRepository(
    private val dao: WoloDao,
) {
    /**
     * Builds the offline integrity report: checks each day closure's hash and counts the orphan
     * and mismatch records found by the DAO.
     */
    suspend fun offlineIntegrityReport(): OfflineIntegrityReport {
        // Only closures for localOrganizationCode and localSiteCode are hash-checked, while the
        // DAO counts below take no scope argument. Each closure is re-verified by id, and a
        // closure whose check returns false adds one to the count. No closures gives zero.
        val immutableHashMismatchCount = dao.immutableDayClosuresNow(localOrganizationCode, localSiteCode)
            .count { !verifyImmutableDayClosureHash(it.id) }
        // Each count is a separate DAO call, made one after another in argument order. checkedAt
        // is read only after all of them return, so it marks when the check finished rather than
        // when it began.
        return OfflineIntegrityReport(
            orphanSaleLineCount = dao.orphanSaleLineCount(),
            orphanPaymentCount = dao.orphanPaymentCount(),
            orphanSaleStockMovementCount = dao.orphanSaleStockMovementCount(),
            orphanSpecializedContextCount = dao.orphanSpecializedContextCount(),
            orphanSaleFxSnapshotCount = dao.orphanFxSnapshotCount(),
            orphanSaleOutboxCount = dao.orphanSaleOutboxCount(),
            orphanOpenOrderLineCount = dao.orphanOpenOrderLineCount(),
            profileWithMultipleActiveOpenOrderCount = dao.profileWithMultipleActiveOrdersCount(),
            invalidOpenOrderStatusCount = dao.invalidOpenOrderStatusCount(),
            saleGrossTotalMismatchCount = dao.grossTotalMismatchCount(),
            saleNetTotalMismatchCount = dao.netTotalMismatchCount(),
            saleTaxTotalMismatchCount = dao.taxTotalMismatchCount(),
            salePaymentTotalMismatchCount = dao.paymentTotalMismatchCount(),
            saleMissingFxSnapshotCount = dao.saleMissingFxSnapshotCount(),
            nonStandardSaleMissingSpecializedContextCount = dao.nonStandardSaleMissingContextCount(),
            serviceSaleWithStockMovementCount = dao.serviceSaleStockMovementCount(),
            duplicateSaleIdempotencyCount = dao.duplicateSaleIdempotencyCount(),
            duplicateSaleOutboxIdempotencyCount = dao.duplicateSaleOutboxIdempotencyCount(),
            emptyOutboxPayloadCount = dao.emptyOutboxPayloadCount(),
            stockMovementUnknownLocationCount = dao.stockMovementUnknownLocationCount(),
            orphanInventoryTransferLineCount = dao.orphanInventoryTransferLineCount(),
            invalidInventoryTransferStatusCount = dao.invalidInventoryTransferStatusCount(),
            receivedTransferImbalanceCount = dao.receivedTransferImbalanceCount(),
            invalidSaleCheckoutModeCount = dao.invalidCheckoutModeCount(),
            saleDiscountMathMismatchCount = dao.invalidSaleDiscountMathCount(),
            invalidLineDiscountCount = dao.invalidLineDiscountCount(),
            invalidImmutableDayClosureStatusCount = dao.invalidImmutableDayClosureStatusCount(),
            dayClosureCurrencyTotalOrphanCount = dao.orphanDayClosureCurrencyTotalCount(),
            dayClosurePaymentTotalOrphanCount = dao.orphanDayClosurePaymentTotalCount(),
            dayClosureTaxTotalOrphanCount = dao.orphanDayClosureTaxTotalCount(),
            dayClosureAdjustmentOrphanCount = dao.orphanDayClosureAdjustmentCount(),
            immutableDayClosureHashMismatchCount = immutableHashMismatchCount,
            checkedAt = System.currentTimeMillis(),
        )
    }

}
