package com.lanvotro.lite.ui

// Default content type for lazy list items: none.
private object NoItemContentType : (Any?) -> Any? {
    /**
     * Every item yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
