package com.lanvotro.lite.ui

/** Type de contenu par défaut des éléments : aucun. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item, including null, gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
