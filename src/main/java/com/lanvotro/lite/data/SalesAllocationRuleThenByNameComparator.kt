package com.lanvotro.lite.data

/** Secondary key: rules with equal primary order are ordered by name. */
private class SalesAllocationRuleThenByNameComparator(
    private val thenBy: Comparator<SalesAllocationRuleEntity>
) : Comparator<SalesAllocationRuleEntity> {
    /**
     * The wrapped comparator decides first; name only breaks its ties, case-sensitively.
     */
    override fun compare(a: SalesAllocationRuleEntity, b: SalesAllocationRuleEntity): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        return a.name.compareTo(b.name)
    }
}
