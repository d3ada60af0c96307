package com.lanvotro.lite.sync

import java.security.MessageDigest
import kotlin.text.Charsets

/** Empreinte des payloads sync: SHA-256 en hexadécimal minuscule (64 caractères). */
object SyncPayload {
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { b -> "%02x".format(b) }
}
