package com.lanvotro.lite.data

/** Tri des dimensions de variante par position. */
private class VariantDimensionPositionComparator :
    Comparator<Pair<VariantDimensionEntity, *>> {
    /**
     * Only the dimension's position counts; the paired value never affects order.
     */
    override fun compare(
        a: Pair<VariantDimensionEntity, *>,
        b: Pair<VariantDimensionEntity, *>,
    ): Int = a.first.position.compareTo(b.first.position)
}
