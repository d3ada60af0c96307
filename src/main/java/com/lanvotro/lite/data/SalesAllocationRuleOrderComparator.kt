/*
 * Orders allocation rules by ascending sortOrder alone, so rules with equal sortOrder compare as
 * 0.
 */
package com.lanvotro.lite.data

/** Tri par ordre explicite. */
private class SalesAllocationRuleOrderComparator : Comparator<SalesAllocationRuleEntity> {
    override fun compare(a: SalesAllocationRuleEntity, b: SalesAllocationRuleEntity): Int =
        a.sortOrder.compareTo(b.sortOrder)
}
