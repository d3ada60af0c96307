/*
 * Turns a per-transfer key function into an index-based one by reading items at the index, which
 * must be in range.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.InventoryTransferEntity

internal class InventoryTransferItemsKey(
  private val key: Function1<InventoryTransferEntity, Any>,
  private val items: List<InventoryTransferEntity>,
) : Function1<Int, Any> {

  override fun invoke(index: Int): Any {
    val item = items.get(index)

    return key.invoke(item)
  }
}
