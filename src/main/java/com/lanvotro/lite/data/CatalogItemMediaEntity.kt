/*
 * Stores one image URI per item id in catalog_item_media, with an epoch-millisecond update time.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catalog_item_media")
data class CatalogItemMediaEntity(
    @PrimaryKey val itemId: String,
    val imageUri: String,
    val updatedAtEpochMs: Long
)
