/*
 * Normalizes and upserts an inventory location, keeps its default flag exclusive within its
 * organization and site, logs an audit row, and returns the location id.
 */
package com.lanvotro.lite.data

import java.util.Locale
import java.util.UUID

internal suspend fun LocalSalesRepository.saveInventoryLocationAudit(
    id: String?,
    organizationCode: String,
    siteCode: String,
    code: String,
    name: String,
    locationType: String,
    isDefault: Boolean,
    operatorCode: String
): String {
    val now = System.currentTimeMillis()
    // A null or blank id gets a fresh UUID, so one call both creates and updates. The code is
    // trimmed and uppercased with Locale.ROOT, so " wh-1 " becomes "WH-1".
    val entity = InventoryLocationEntity(
        id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
        organizationCode.trim(),
        siteCode.trim(),
        code.trim().uppercase(Locale.ROOT),
        name.trim(),
        locationType,
        isDefault,
        true,
        now
    )
    // Clearing uses the trimmed codes and runs before the upsert, so the saved row keeps its
    // default flag.
    if (isDefault) dao.clearDefaultInventoryLocations(entity.organizationCode, entity.siteCode)
    dao.upsertInventoryLocation(entity)
    // A blank operator code is logged as LOCAL.
    dao.insertAudit(AuditEventEntity(
        UUID.randomUUID().toString(),
        "INVENTORY_LOCATION_SAVED",
        entity.id,
        "${entity.organizationCode}/${entity.siteCode}/${entity.code} / ${entity.locationType} / operator=${operatorCode.ifBlank { "LOCAL" }}",
        now
    ))
    return entity.id
}
