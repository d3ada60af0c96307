package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val criticalWriteMutex: Mutex
) {

    /**
     * Replaces the workspace config and one sales-screen row per SalesProfile in a single locked
     * transaction, then records an audit event and an outbox event.
     */
    suspend fun saveCommercialWorkspace(
        businessName: String,
        enabledProfiles: List<SalesProfile>,
        defaultProfile: SalesProfile,
        orderedProfiles: List<SalesProfile>,
        operatorCode: String,
        salesLayoutModes: Map<SalesProfile, String>,
        productDisplayModes: Map<SalesProfile, String>
    ) {
        // These checks throw IllegalArgumentException before anything is written.
        require(businessName.isNotBlank()) { "Nom commercial requis" }
        require(enabledProfiles.isNotEmpty()) { "SÃ©lectionnez au moins un Ã©cran de vente" }
        val uniqueEnabledProfiles = enabledProfiles.distinct()
        require(defaultProfile in uniqueEnabledProfiles) { "L\u00e2\u20ac\u2122Ã©cran par dÃ©faut doit Ãªtre activÃ©" }
        val enabledSet = uniqueEnabledProfiles.toSet()
        val explicitOrder = orderedProfiles.filter { it in enabledSet }.distinct()
        // Explicit order first, then the other enabled profiles in their given order; enabled
        // [A,B,C] with ordered [C,X,C] gives [C,A,B].
        val normalizedOrder = explicitOrder + uniqueEnabledProfiles.filterNot { it in explicitOrder }
        require(normalizedOrder.size == uniqueEnabledProfiles.size) { "Ordre des Ã©crans incohÃ©rent" }
        val workspaceId = commercialWorkspaceId()
        val existingSalesScreens = dao.commercialSalesScreensNow(workspaceId).associateBy { it.profileCode }
        val allowedLayoutModes = setOf("SIDE_MENU", "TOP_MENU", "SEARCH")
        val allowedDisplayModes = setOf("LIST", "GRID", "GRID_WITH_IMAGE")
        val now = System.currentTimeMillis()
        val workspace = CommercialWorkspaceConfigEntity(
            id = workspaceId,
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            businessName = businessName.trim(),
            configVersion = 1,
            wizardCompletedAt = now,
            updatedAt = now
        )
        // Disabled profiles also get a row, so their layout and display modes are kept for later
        // re-enabling.
        val salesScreens = SalesProfile.entries.map { profile ->
            val existing = existingSalesScreens[profile.name]
            // Uses the requested mode if allowed, otherwise the stored mode if allowed, otherwise
            // the default; unknown values are ignored silently.
            val layoutMode = salesLayoutModes[profile]?.takeIf { it in allowedLayoutModes }
                ?: existing?.layoutMode?.takeIf { it in allowedLayoutModes }
                ?: "TOP_MENU"
            val productDisplayMode = productDisplayModes[profile]?.takeIf { it in allowedDisplayModes }
                ?: existing?.productDisplayMode?.takeIf { it in allowedDisplayModes }
                ?: "GRID_WITH_IMAGE"
            CommercialSalesScreenEntity(
                id = "$workspaceId::${profile.name}",
                workspaceId = workspaceId,
                profileCode = profile.name,
                enabled = profile in enabledSet,
                default = profile == defaultProfile,
                // Profiles outside the normalized order are placed after all ordered ones
                orderIndex = normalizedOrder.indexOf(profile).takeIf { it >= 0 } ?: (1000 + profile.ordinal),
                layoutMode = layoutMode,
                productDisplayMode = productDisplayMode,
                updatedAt = now
            )
        }
        // All rows are built before taking the lock, so only the writes are serialized with other
        // critical writes.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertCommercialWorkspace(workspace)
                // Deleting before the upsert drops any stored row for this workspace that is not
                // in the rebuilt set.
                dao.deleteCommercialSalesScreens(workspaceId)
                dao.upsertCommercialSalesScreens(salesScreens)
                // These checks run inside the transaction, so a failing require rolls back the
                // delete and upserts as well.
                require(dao.enabledCommercialSalesScreenCount(workspaceId) >= 1) { "Aucun Ã©cran de vente activÃ©" }
                require(dao.defaultCommercialSalesScreenCount(workspaceId) == 1) { "Un seul Ã©cran par dÃ©faut est requis" }
                dao.insertAudit(
                    AuditEventEntity(
                        UUID.randomUUID().toString(),
                        "COMMERCIAL_WORKSPACE_CONFIG_SAVED",
                        workspaceId,
                        "business=${workspace.businessName} / enabled=${uniqueEnabledProfiles.joinToString(",") { it.name }} / default=${defaultProfile.name} / layouts=${salesScreens.filter { it.enabled }.joinToString(",") { "${it.profileCode}:${it.layoutMode}:${it.productDisplayMode}" }} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        now
                    )
                )
                // Escapes user-entered text placed inside the JSON payload
                fun jsonEscape(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")
                dao.insertOutbox(
                    OutboxEventEntity(
                        UUID.randomUUID().toString(),
                        "COMMERCIAL_WORKSPACE_CONFIG_SAVED",
                        workspaceId,
                        "$workspaceId::$now",
                        "{\"workspace_id\":\"$workspaceId\",\"business_name\":\"${jsonEscape(workspace.businessName)}\",\"enabled_profiles\":\"${uniqueEnabledProfiles.joinToString(",") { it.name }}\",\"default_profile\":\"${defaultProfile.name}\",\"operator_code\":\"${jsonEscape(operatorCode.ifBlank { "LOCAL" })}\"}",
                        createdAt = now
                    )
                )
            }
        }
    }

}
