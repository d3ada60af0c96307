package com.lanvotro.lite.data

/** Groupement des identifiants par leur propre valeur. */
private class RestaurantDispatchGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    /**
     * The key is the id itself, so duplicate ids fall into one group.
     */
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
