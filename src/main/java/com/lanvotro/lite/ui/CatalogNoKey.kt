/*
 * Key function that returns null for every item it receives.
 */
package com.lanvotro.lite.ui

object CatalogNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
