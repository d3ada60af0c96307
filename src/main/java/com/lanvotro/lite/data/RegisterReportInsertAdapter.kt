/*
 * Inserts one RegisterReportEntity into register_reports through Room. createQuery returns an
 * INSERT OR ABORT over eighteen columns, and bind sets each placeholder from the entity field of
 * the same name and position.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RegisterReportInsertAdapter: EntityInsertAdapter<RegisterReportEntity>() {
    /**
     * OR ABORT makes an insert whose key already exists throw, so this adapter never overwrites a
     * stored report.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `register_reports` (`id`,`reportKey`,`reportType`,`reportSequence`,`shiftId`,`organizationCode`,`siteCode`,`registerCode`,`registerNameSnapshot`,`businessDate`,`fromEpochMs`,`toEpochMs`,`operatorCode`,`operatorNameSnapshot`,`previousReportHash`,`reportHash`,`reportText`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RegisterReportEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.reportKey)
        statement.bindText(3, entity.reportType)
        // reportSequence is widened to Long for bindLong.
        statement.bindLong(4, entity.reportSequence.toLong())
        statement.bindText(5, entity.shiftId)
        statement.bindText(6, entity.organizationCode)
        statement.bindText(7, entity.siteCode)
        statement.bindText(8, entity.registerCode)
        statement.bindText(9, entity.registerNameSnapshot)
        statement.bindText(10, entity.businessDate)
        statement.bindLong(11, entity.fromEpochMs)
        statement.bindLong(12, entity.toEpochMs)
        statement.bindText(13, entity.operatorCode)
        statement.bindText(14, entity.operatorNameSnapshot)
        // previousReportHash and reportHash are both bound as plain text. This adapter neither
        // computes nor checks either value.
        statement.bindText(15, entity.previousReportHash)
        statement.bindText(16, entity.reportHash)
        statement.bindText(17, entity.reportText)
        statement.bindLong(18, entity.createdAtEpochMs)
    }
}
