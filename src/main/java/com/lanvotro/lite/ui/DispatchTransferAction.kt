/*
 * Binds a transfer to a dispatch callback, giving a no-argument action that passes its id.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.InventoryTransferEntity

class DispatchTransferAction(
    private val onDispatch: (String) -> Unit,
    private val transfer: InventoryTransferEntity,
) : () -> Unit {
  override fun invoke() = onDispatch(transfer.id)
}
