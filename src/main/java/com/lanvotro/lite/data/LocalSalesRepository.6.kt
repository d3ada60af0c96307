package com.lanvotro.lite.data

class LocalSalesRepository(
    private val dao: WoloDao
) {
    /** Loads the workspace configuration and then its sales screens. */
    suspend fun commercialWorkspaceSnapshot(): CommercialWorkspaceSnapshot {
        val workspaceId = commercialWorkspaceId()
        // Kotlin evaluates arguments left to right, so the configuration loads before the screens.
        return CommercialWorkspaceSnapshot(
            dao.commercialWorkspaceNow(getLocalOrganizationCode(), getLocalSiteCode()),
            dao.commercialSalesScreensNow(workspaceId)
        )
    }

}
