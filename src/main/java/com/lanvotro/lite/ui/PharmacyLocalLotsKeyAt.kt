/*
 * Turns a per-lot key function into an index-based key lookup; an index outside the list throws.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.PharmacyLocalLotEntity

class PharmacyLocalLotsKeyAt(
    private val key: (PharmacyLocalLotEntity) -> Any,
    private val items: List<PharmacyLocalLotEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
