/*
 * Saves a CommercialWorkspaceConfigEntity into commercial_workspace_config through Room.
 * createQuery gives the SQL, and bind maps each field to the placeholder at the same position.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CommercialWorkspaceConfigInsertAdapter: EntityInsertAdapter<CommercialWorkspaceConfigEntity>() {
    /**
     * INSERT OR REPLACE deletes any stored row that clashes on a unique or primary key and then
     * writes this one. Saving again with the same key overwrites the row instead of failing.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `commercial_workspace_config` (`id`,`organizationCode`,`siteCode`,`businessName`,`onboardingVersion`,`completedAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CommercialWorkspaceConfigEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.businessName)
        // onboardingVersion is widened to Long for bindLong, and its value is unchanged.
        statement.bindLong(5, entity.onboardingVersion.toLong())
        statement.bindLong(6, entity.completedAtEpochMs)
        statement.bindLong(7, entity.updatedAtEpochMs)
    }
}
