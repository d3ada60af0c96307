/*
 * Maps any VariantDimensionEntity to null, the same as NoContentType.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.VariantDimensionEntity

object NoContentType2 : (VariantDimensionEntity) -> Any? {
    override fun invoke(value: VariantDimensionEntity): Any? = null
}
