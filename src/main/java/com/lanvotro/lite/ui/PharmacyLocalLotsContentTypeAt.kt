/*
 * Turns a per-lot content-type function into the index-based form by passing it items[index].
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.PharmacyLocalLotEntity

class PharmacyLocalLotsContentTypeAt(
    private val contentType: (PharmacyLocalLotEntity) -> Any?,
    private val items: List<PharmacyLocalLotEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
