package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Writes the pending CSV text as UTF-8 to the document the user chose. A null stream becomes an
 * exception.
 */
internal fun writeInventoryCsv(context: Context, uri: Uri, pendingCsv: MutableState<String>) {
    context.contentResolver.openOutputStream(uri)?.use { it.write(pendingCsv.value.toByteArray(Charsets.UTF_8)) }
        ?: error("Impossible d'écrire le fichier")
}
