package com.lanvotro.lite.sync.conflict

/** Organization/site isolation guard used before every conflict decision. */
object ScopeGuard {
    fun requireSameScope(expected: SyncScope, record: VersionedRecord) {
        // Organization is checked before site, so a record wrong in both reports organization.
        require(record.organizationId == expected.organizationId) { "C6-B5 organization/workspace isolation violation" }
        require(record.siteId == expected.siteId) { "C6-B5 site isolation violation" }
    }
}
