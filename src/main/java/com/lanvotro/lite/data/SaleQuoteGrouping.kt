package com.lanvotro.lite.data

/** Groupement des identifiants par leur propre valeur. */
private class SaleQuoteGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    /**
     * The source is iterated again on each grouping operation.
     */
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * The key is the id itself, so eachCount() gives occurrences per id.
     */
    override fun keyOf(element: String): String = element
}
