package com.lanvotro.lite.data

/**
 * Nothing here checks minorUnit's range or that code is unique.
 */
data class CurrencyDefinitionEntity(
    val id: String,
    val code: String,
    val name: String,
    val symbol: String,
    val minorUnit: Int,
    val active: Boolean
)
