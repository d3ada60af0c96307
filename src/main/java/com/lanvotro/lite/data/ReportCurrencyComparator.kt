package com.lanvotro.lite.data

/** Tri des totaux par devise pour le rapport de clôture. */
private class ReportCurrencyComparator : Comparator<DayClosureCurrencyTotalEntity> {
    /**
     * Plain string order, which is case-sensitive, so equal currency codes tie.
     */
    override fun compare(a: DayClosureCurrencyTotalEntity, b: DayClosureCurrencyTotalEntity): Int =
        a.currency.compareTo(b.currency)
}
