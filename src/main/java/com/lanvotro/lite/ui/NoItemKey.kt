package com.lanvotro.lite.ui

// Default content type for lazy list items: none.
private object NoItemKey : (Any?) -> Any? {
    /**
     * A null key leaves the lazy list to key items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
