package com.lanvotro.lite.data

import com.lanvotro.lite.domain.SalesProfile

class LocalSalesRepository(private val dao: WoloDao) {
    /**
     * Screens whose code is not a SalesProfile name are dropped instead of throwing.
     */
    fun enabledSalesProfiles(snapshot: CommercialWorkspaceSnapshot): List<SalesProfile> {
        return snapshot.screens
            .filter { it.enabled }
            .sortedBy { it.setupOrder }
            .mapNotNull { screen -> runCatching { SalesProfile.valueOf(screen.profileCode) }.getOrNull() }
    }

    /**
     * Only the first enabled default is considered. If its code is not a known profile this
     * returns null, even when another default screen exists.
     */
    fun defaultSalesProfile(snapshot: CommercialWorkspaceSnapshot): SalesProfile? {
        return snapshot.screens
            .firstOrNull { it.enabled && it.isDefault }
            ?.let { screen -> runCatching { SalesProfile.valueOf(screen.profileCode) }.getOrNull() }
    }

    /**
     * Matches disabled screens too.
     */
    fun salesScreenConfig(snapshot: CommercialWorkspaceSnapshot, profile: SalesProfile): CommercialSalesScreenEntity? {
        return snapshot.screens.firstOrNull { it.profileCode == profile.name }
    }

    /**
     * Rows are written only when absent, so later edits to these devices are not overwritten.
     */
    suspend fun ensureHardwareBootstrap() {
        val now = System.currentTimeMillis()
        if (dao.hardwareDeviceNow("BUILTIN-CAMERA-SCANNER") == null) {
            dao.upsertHardwareDevice(
                HardwareDeviceEntity(
                    deviceId = "BUILTIN-CAMERA-SCANNER",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    deviceCode = "CAMERA",
                    displayName = "Scanner cam\u00c3\u00a9ra int\u00c3\u00a9gr\u00c3\u00a9",
                    deviceType = "SCANNER",
                    connectionType = "INTERNAL",
                    driverCode = "CAMERA",
                    capabilities = "BARCODE",
                    status = "BUILTIN_ACTIVE",
                    enabled = true,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
            )
        }
        if (dao.hardwareDeviceNow("SYSTEM-PRINT-ANDROID") == null) {
            dao.upsertHardwareDevice(
                HardwareDeviceEntity(
                    deviceId = "SYSTEM-PRINT-ANDROID",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    deviceCode = "SYSTEM-PRINT",
                    displayName = "Impression syst\u00c3\u00a8me Android",
                    deviceType = "PRINTER",
                    connectionType = "SYSTEM",
                    driverCode = "ANDROID_PRINT_MANAGER",
                    capabilities = "SYSTEM_PRINT,PDF,NETWORK_PRINTERS",
                    status = "SYSTEM_READY",
                    enabled = true,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
            )
        }
    }

    suspend fun hardwareDevicesNow(): List<HardwareDeviceEntity> {
        ensureHardwareBootstrap()
        return dao.hardwareDevicesNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    suspend fun hardwareRoutesNow(profile: SalesProfile): List<HardwareRouteEntity> {
        return dao.hardwareRoutesNow(getLocalOrganizationCode(), getLocalSiteCode(), profile.name)
    }

    /**
     * Resolution order is the profile's first enabled RECEIPT_PRINTER route, then the configured
     * default printer, then the system print device. A route or default that points to a disabled
     * or non-printer device falls through to the next step.
     */
    suspend fun receiptPrinterForProfile(profile: SalesProfile? = null): HardwareDeviceEntity? {
        ensureHardwareBootstrap()
        if (profile != null) {
            hardwareRoutesNow(profile)
                .firstOrNull { it.enabled && it.roleCode == "RECEIPT_PRINTER" }
                ?.let { route ->
                    dao.hardwareDeviceNow(route.deviceId)
                        ?.takeIf { it.enabled && it.deviceType == "PRINTER" }
                        ?.let { return it }
                }
        }
        // A blank id means no default printer is configured.
        receiptConfigurationNow().defaultPrinterDeviceId
            .takeIf { it.isNotBlank() }
            ?.let { deviceId -> dao.hardwareDeviceNow(deviceId)?.takeIf { it.enabled && it.deviceType == "PRINTER" }?.let { return it } }
        // Bootstrap has just inserted this row if it was missing, so it is the last-resort
        // printer; null only if the lookup still finds nothing.
        return dao.hardwareDeviceNow("SYSTEM-PRINT-ANDROID")
    }

}
