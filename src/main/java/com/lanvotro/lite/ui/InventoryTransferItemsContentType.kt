/*
 * Adapts a per-transfer content-type function to an index-based one, reading the transfer at that
 * index; out-of-range indexes throw.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.InventoryTransferEntity

internal class InventoryTransferItemsContentType(
  private val contentType: Function1<InventoryTransferEntity, Any?>,
  private val items: List<InventoryTransferEntity>,
) : Function1<Int, Any?> {

  override fun invoke(index: Int): Any? {
    val item = items.get(index)

    return contentType.invoke(item)
  }
}
