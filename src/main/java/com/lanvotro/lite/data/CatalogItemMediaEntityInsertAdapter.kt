/*
 * Writes catalog item media as a row of catalog_item_media, binding three fields to the
 * placeholders by their 1-based position.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CatalogItemMediaEntityInsertAdapter() : EntityInsertAdapter<CatalogItemMediaEntity>() {
    /**
     * OR REPLACE lets a later insert that conflicts on a key replace the stored row, so repeated
     * saves act as upserts.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_item_media` (`itemId`,`imageUri`,`updatedAtEpochMs`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogItemMediaEntity) {
        statement.bindText(1, entity.itemId)
        statement.bindText(2, entity.imageUri)
        statement.bindLong(3, entity.updatedAtEpochMs)
    }
}
