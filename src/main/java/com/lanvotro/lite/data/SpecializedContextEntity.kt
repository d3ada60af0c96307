/*
 * Room entity storing a JSON payload string linked to a sale id and a profile code.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "specialized_context")
data class SpecializedContextEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val profileCode: String,
    val payloadJson: String
)
