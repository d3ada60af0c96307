/*
 * Index-based key lookup for school fees that applies key to items[index]; an index outside the
 * list throws.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.SchoolLocalFeeEntity

class SchoolLocalFeesKeyAt(
    private val key: (SchoolLocalFeeEntity) -> Any,
    private val items: List<SchoolLocalFeeEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
