package com.lanvotro.lite.data

/** Groupement des identifiants par leur propre valeur. */
private class DraftGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * The key is the id itself, so duplicate ids fall into one group.
     */
    override fun keyOf(element: String): String = element
}
