/*
 * Room row defining a currency by code, name, symbol, minor-unit count and active flag.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index rejects a second row with the same currency code.
 */
@Entity(
    tableName = "currency_definitions",
    indices = [
        Index(value = ["code"], unique = true)
    ]
)
data class CurrencyDefinitionEntity(
    @PrimaryKey val id: String,
    val code: String,
    val name: String,
    val symbol: String,
    val minorUnit: Int,
    val active: Boolean
)
