package com.lanvotro.lite.data

/**
 * Omitting active makes it true; equality also compares active.
 */
data class UnitOfMeasureEntity(
    val id: String,
    val code: String,
    val name: String,
    val family: String,
    val active: Boolean = true,
)
