/*
 * Reads the whole stream into memory; if the resolver returns no stream, it raises an error.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri

internal fun readInventoryFileBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Impossible de lire le fichier")
