package com.lanvotro.lite.data

/** Trie la pire insuffisance en premier. */
private class LowStockShortfallComparator : Comparator<LowStockAlertItem> {
    /**
     * Ascending difference, so quantity 2 with minimum 10 (-8) precedes 5 with 10 (-5).
     */
    override fun compare(a: LowStockAlertItem, b: LowStockAlertItem): Int =
        (a.quantity - a.minimumQuantity)
            .compareTo(b.quantity - b.minimumQuantity)
}
