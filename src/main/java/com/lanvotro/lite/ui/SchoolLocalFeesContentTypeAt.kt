/*
 * Index-based content-type lookup for school fees: it reads items[index] and passes that fee to
 * contentType.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.SchoolLocalFeeEntity

class SchoolLocalFeesContentTypeAt(
    private val contentType: (SchoolLocalFeeEntity) -> Any?,
    private val items: List<SchoolLocalFeeEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
