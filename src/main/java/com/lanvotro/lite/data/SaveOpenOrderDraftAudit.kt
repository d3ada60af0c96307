/*
 * Saving an ACTIVE draft first holds the profile's other open orders in the same context.
 * Afterwards, empty held orders are deleted.
 */
package com.lanvotro.lite.data

internal suspend fun LocalSalesRepository.saveOpenOrderDraftAudit(status: String, draft: OpenOrderDraft) {
    val now = System.currentTimeMillis()
    if (status == "ACTIVE") dao.holdOtherOpenOrders(draft.profileCode, draft.contextKey, now)
    persistDraftTx(draft, status, now)
    dao.deleteEmptyHeldOrders(draft.profileCode)
}
