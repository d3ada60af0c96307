/*
 * Binds a transfer to a receive callback, giving a no-argument action that passes its id.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.InventoryTransferEntity

class ReceiveTransferAction(
    private val onReceive: (String) -> Unit,
    private val transfer: InventoryTransferEntity,
) : () -> Unit {
  override fun invoke() = onReceive(transfer.id)
}
