package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    suspend fun bootstrapFirstSecureAdmin(
        username: String,
        displayName: String,
        secret: String,
    ): String {
        // Inputs are trimmed first, so whitespace-only values fail the blank checks and the lookup
        // uses the trimmed username.
        val normalizedUsername = username.trim()
        val normalizedDisplayName = displayName.trim()
        require(normalizedUsername.isNotBlank()) { "Identifiant utilisateur requis" }
        require(normalizedDisplayName.isNotBlank()) { "Nom utilisateur requis" }
        LocalCredentialSecurity.validateSecret(secret)
        val digest = LocalCredentialSecurity.derive(secret)
        val now = System.currentTimeMillis()
        return db.withTransaction {
            // The check runs inside the same transaction as the writes, so any failure rolls all
            // of them back. If any credentialed user already exists, bootstrap stops.
            require(dao.credentialedLocalUsersNow(getLocalOrganizationCode(), getLocalSiteCode()).isEmpty()) {
                "Un utilisateur prot\u00c3\u00a9g\u00c3\u00a9 existe d\u00c3\u00a9j\u00c3\u00a0. Utilisez l'\u00c3\u00a9cran de connexion."
            }
            val adminRoleName = "Administrateur local s\u00c3\u00a9curis\u00c3\u00a9"
            val roles = dao.localRolesNow(getLocalOrganizationCode(), getLocalSiteCode())
            // Reuse a role already granting ALL, else promote the named admin role, else create it.
            val existingAllRole = roles.firstOrNull { role ->
                role.permissionsCsv.split(",")
                    .map { it.trim().uppercase(Locale.ROOT) }
                    .any { it == "ALL" }
            }
            // A promoted named role is reactivated and its permissions are replaced with just ALL.
            val role = existingAllRole
                ?: dao.localRoleByNameAnyStatus(getLocalOrganizationCode(), getLocalSiteCode(), adminRoleName)
                    ?.copy(permissionsCsv = "ALL", active = true)
                ?: LocalRoleEntity(
                    UUID.randomUUID().toString(),
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    adminRoleName,
                    "ALL",
                    true,
                    now,
                )
            // The role is saved before the user so that role.id already exists when the user
            // refers to it.
            dao.upsertLocalRole(role)

            val existingUser = dao.localUserByUsernameAnyStatus(
                getLocalOrganizationCode(),
                getLocalSiteCode(),
                normalizedUsername,
            )
            // A user with this username is reused whatever its status. Its id and creation time
            // are kept, so the account is secured in place rather than duplicated.
            val userId = existingUser?.id ?: UUID.randomUUID().toString()
            val user = LocalUserEntity(
                userId,
                getLocalOrganizationCode(),
                getLocalSiteCode(),
                normalizedUsername,
                normalizedDisplayName,
                role.id,
                true,
                existingUser?.createdAtEpochMs ?: now,
                digest.saltB64,
                digest.hashB64,
                digest.iterations,
                0,
                0L,
                now,
            )
            dao.upsertLocalUser(user)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    if (existingUser == null) "LOCAL_BOOTSTRAP_ADMIN_CREATED" else "LOCAL_BOOTSTRAP_USER_SECURED",
                    user.id,
                    "${user.username} / role=${role.name} / credential_configured=true",
                    now,
                )
            )
            user.id
        }
    }
}
