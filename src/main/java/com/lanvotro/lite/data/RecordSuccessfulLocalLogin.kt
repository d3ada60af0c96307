/*
 * After a successful local login, resets the user's failed-login count and lock time, then writes
 * an audit event naming the user and role, stamped with the caller-supplied time.
 */
package com.lanvotro.lite.data

import java.util.UUID

internal suspend fun recordSuccessfulLocalLogin(
    repository: LocalSalesRepository,
    user: LocalUserEntity,
    role: LocalRoleEntity,
    now: Long,
) {
    // The user row is only rewritten when either field is not already zero.
    if (user.failedLoginCount != 0 || user.lockedUntilEpochMs != 0L) {
        repository.dao.upsertLocalUser(
            user.copy(
                failedLoginCount = 0,
                lockedUntilEpochMs = 0L,
            )
        )
    }
    repository.dao.insertAudit(
        AuditEventEntity(
            id = UUID.randomUUID().toString(),
            eventType = "LOCAL_AUTH_SUCCESS",
            sourceId = user.id,
            message = "${user.username} / role=${role.name}",
            createdAtEpochMs = now,
        )
    )
}
