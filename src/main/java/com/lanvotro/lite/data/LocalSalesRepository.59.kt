package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    // ── Utilisateurs locaux ────────────────────────────────────────────────
    suspend fun saveLocalUser(id: String?, username: String, displayName: String, roleId: String, newSecret: String?): String {
        require(username.isNotBlank()) { "Identifiant utilisateur requis" }
        require(displayName.isNotBlank()) { "Nom utilisateur requis" }
        require(roleId.isNotBlank()) { "R\u00c3\u00b4le requis" }
        val now = System.currentTimeMillis()
        // A null or blank id creates a new user with a random UUID.
        val actualId = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val existing = dao.localUserNow(actualId)
        // A blank secret keeps the stored salt, hash and iterations. This is allowed only when
        // editing an existing user, so a new user always gets a credential.
        val digest = if (newSecret.isNullOrBlank()) {
            check(existing != null) { "Mot de passe/PIN requis pour un nouvel utilisateur" }
            null
        } else LocalCredentialSecurity.derive(newSecret)
        val user = LocalUserEntity(
            id = actualId,
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            username = username.trim(),
            displayName = displayName.trim(),
            roleId = roleId,
            active = true,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            credentialSaltB64 = digest?.saltB64 ?: existing?.credentialSaltB64.orEmpty(),
            credentialHashB64 = digest?.hashB64 ?: existing?.credentialHashB64.orEmpty(),
            credentialIterations = digest?.iterations ?: existing?.credentialIterations ?: 0,
            failedLoginCount = if (digest != null || existing == null) 0 else existing.failedLoginCount,
            lockedUntilEpochMs = if (digest != null || existing == null) 0L else existing.lockedUntilEpochMs,
            credentialChangedAtEpochMs = if (digest != null) now else existing?.credentialChangedAtEpochMs ?: 0L,
        )
        // Both writes share one transaction, so a user change is never stored without its audit
        // row.
        db.withTransaction {
            dao.upsertLocalUser(user)
            val action = when {
                existing == null -> "LOCAL_USER_CREATED"
                digest != null -> "LOCAL_USER_UPDATED_CREDENTIAL_RESET"
                else -> "LOCAL_USER_UPDATED"
            }
            // L'audit consigne seulement que la fiche a change, jamais son secret.
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    action = action,
                    aggregateId = user.id,
                    detail = "${user.username} / role=${user.roleId} / credential_configured=${user.credentialHashB64.isNotBlank()}",
                    createdAtEpochMs = now,
                ),
            )
        }
        return user.id
    }

    fun credentialedLocalUserCount(): Flow<Int> =
        dao.credentialedLocalUserCount(localOrganizationCode, localSiteCode)

    suspend fun credentialedLocalUsersNow(): List<LocalUserEntity> =
        dao.credentialedLocalUsersNow(localOrganizationCode, localSiteCode)

    // ── Authentification locale ──────────────────────────────────────────────
    // La verification du secret, le compteur d'echecs et le verrou temporaire
    // sont geres en local.
    suspend fun authenticateLocalUser(userId: String, secret: String): LocalAuthenticationResult {
        val now = System.currentTimeMillis()
        val user = dao.localUserNow(userId) ?: return LocalAuthenticationResult.UserUnavailable
        if (!user.active) return LocalAuthenticationResult.UserUnavailable
        if (user.credentialHashB64.isBlank()) return LocalAuthenticationResult.CredentialNotConfigured
        // The lock is checked before the secret, so while locked even the right secret returns
        // Locked and no failure is counted.
        if (user.lockedUntilEpochMs > now) return LocalAuthenticationResult.Locked(user.lockedUntilEpochMs - now)
        val valid = LocalCredentialSecurity.verify(secret, user.credentialSaltB64, user.credentialHashB64, user.credentialIterations)
        if (valid) {
            // The role is checked only after a valid secret. A missing or inactive role therefore
            // neither counts as a failure nor resets the counter.
            val role = dao.localRoleNow(user.roleId)
                ?: return LocalAuthenticationResult.RoleUnavailable
            if (!role.active) return LocalAuthenticationResult.RoleUnavailable
            // For example, " sale, ,Refund" gives {"SALE", "REFUND"}.
            val permissions = role.permissionsCsv.split(',').map { it.trim().uppercase() }.filter { it.isNotBlank() }.toSet()
            db.withTransaction {
                // The write is skipped when there is nothing to reset, but every success is still
                // audited.
                if (user.failedLoginCount != 0 || user.lockedUntilEpochMs != 0L) {
                    dao.upsertLocalUser(user.copy(failedLoginCount = 0, lockedUntilEpochMs = 0L))
                }
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        action = "LOCAL_AUTH_SUCCEEDED",
                        aggregateId = user.id,
                        detail = "${user.username} / role=${role.name}",
                        createdAtEpochMs = now,
                    ),
                )
            }
            return LocalAuthenticationResult.Success(
                LocalPermissionContext(user.id, user.username, user.displayName, role.id, role.name, permissions),
            )
        }
        val failures = user.failedLoginCount + 1
        // Verrou de 5 minutes apres 5 echecs consecutifs.
        val lockUntil = if (failures >= 5) {
            now + 300_000L
        } else 0L
        // Reaching 5 failures stores the lock and resets the counter to 0, so once the lock
        // expires the user gets 5 fresh attempts. The audit still records the count that triggered
        // the lock.
        val failedUser = user.copy(
            failedLoginCount = if (lockUntil > 0L) 0 else failures,
            lockedUntilEpochMs = lockUntil,
        )
        db.withTransaction {
            dao.upsertLocalUser(failedUser)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    action = if (lockUntil > 0L) "LOCAL_AUTH_LOCKED" else "LOCAL_AUTH_FAILED",
                    aggregateId = user.id,
                    detail = "${user.username} / failed_attempts=$failures",
                    createdAtEpochMs = now,
                ),
            )
        }
        return if (lockUntil > 0L) {
            LocalAuthenticationResult.Locked(lockUntil - now)
        } else {
            // For example, after the 3rd failure this reports 5 - 3 = 2 attempts left.
            LocalAuthenticationResult.InvalidCredential((5 - failures).coerceAtLeast(0))
        }
    }

}
