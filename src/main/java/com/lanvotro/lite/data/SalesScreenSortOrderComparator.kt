package com.lanvotro.lite.data

/** Tri des écrans de vente par ordre. */
private class SalesScreenSortOrderComparator : Comparator<CommercialSalesScreenEntity> {
    /**
     * Equal sortOrder values tie; a stable sort keeps their input order.
     */
    override fun compare(a: CommercialSalesScreenEntity, b: CommercialSalesScreenEntity): Int =
        a.sortOrder.compareTo(b.sortOrder)
}
