/*
 * Maps a barcode alias entity to its barcode string for display.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.CatalogBarcodeAliasEntity

private val BarcodeAliasText: (CatalogBarcodeAliasEntity) -> CharSequence = { it.barcode }
