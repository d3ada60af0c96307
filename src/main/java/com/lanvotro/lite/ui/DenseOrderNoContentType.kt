package com.lanvotro.lite.ui

/**
 * Type de contenu par défaut : aucun.
 */
object DenseOrderNoContentType : (Any?) -> Nothing? {

    /**
     * Every item gets null, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
