/*
 * Returns null for every dimension, so no item gets a distinct content type.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.VariantDimensionEntity

object NoContentType : (VariantDimensionEntity) -> Any? {
    override fun invoke(value: VariantDimensionEntity): Any? = null
}
