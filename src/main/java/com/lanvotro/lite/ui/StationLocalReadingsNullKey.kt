package com.lanvotro.lite.ui

// Default item key for the readings list: no explicit key.
internal object StationLocalReadingsNullKey : (Any) -> Any? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(item: Any) = null
}
