package com.lanvotro.lite.ui

// Content type used when none is given: always null.
object PackagingNoContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every packaging item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
