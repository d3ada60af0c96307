/*
 * Pairs an open order entity with a list of repeated item ids.
 */
package com.lanvotro.lite.data

data class OpenOrderSnapshot(
    val entity: OpenOrderEntity,
    val repeatedItemIds: List<String>,
)
