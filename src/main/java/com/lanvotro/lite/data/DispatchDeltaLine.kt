package com.lanvotro.lite.data

/** Ligne de delta d'expédition : article, quantité et secteur. */
private data class DispatchDeltaLine(
    val item: CatalogItemEntity,
    val quantity: Int,
    val sector: RestaurantProductionSectorEntity,
)
