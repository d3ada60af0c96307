package com.lanvotro.lite.ui

// Default content type: every item reports a null type.
internal object InventoryTransferItemsNullKey : Function1<Any?, Void?> {

  /**
   * Void? admits only null, so no item reports another type.
   */
  override fun invoke(item: Any?): Void? = null
}
