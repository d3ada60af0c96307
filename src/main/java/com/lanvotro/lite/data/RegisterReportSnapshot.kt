/*
 * Groups a report entity with its currency totals, item totals and allocations into one value.
 */
package com.lanvotro.lite.data

data class RegisterReportSnapshot(
    val report: RegisterReportEntity,
    val currencyTotals: List<RegisterReportCurrencyTotalEntity>,
    val itemTotals: List<RegisterReportItemTotalEntity>,
    val allocations: List<RegisterReportAllocationEntity>,
)
