/*
 * Orders low-stock alerts by the wrapped comparator, using designation only to break its ties.
 */
package com.lanvotro.lite.data

/** Secondary key: equal shortfalls are ordered by designation. */
private class LowStockShortfallThenByDesignationComparator(
    private val thenBy: Comparator<LowStockAlertItem>
) : Comparator<LowStockAlertItem> {
    override fun compare(a: LowStockAlertItem, b: LowStockAlertItem): Int {
        val primary = thenBy.compare(a, b)
        // A nonzero result from the wrapped comparator wins, and designation is then never
        // compared.
        if (primary != 0) return primary
        return a.designation.compareTo(b.designation)
    }
}
