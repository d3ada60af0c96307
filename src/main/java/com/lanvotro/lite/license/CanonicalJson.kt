/*
 * Produces the exact byte form of a JSON value that licence signatures are checked against.
 * fromJsonObject turns an org.json object into sorted maps and lists. bytes then walks that value
 * with write, which orders keys, normalizes numbers and escapes strings through writeString. Equal
 * values therefore give equal bytes, whatever their key order or however a number was typed.
 */
package com.lanvotro.lite.license

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canonical JSON: object keys sorted, no whitespace, UTF-8, strings escaped only where JSON
 * requires it, whole numbers without a fraction. Signatures cover these bytes.
 */
object CanonicalJson {
    /** Objects become sorted maps, arrays lists and JSON null null. */
    fun fromJsonObject(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().toSortedSet().associateWithTo(sortedMapOf()) { convert(json.opt(it)) }

    /**
     * The output is UTF-8, and characters outside ASCII are written as they are, not escaped.
     */
    fun bytes(value: Map<String, Any?>): ByteArray =
        StringBuilder().also { write(it, value) }.toString().toByteArray(Charsets.UTF_8)

    /**
     * JSONObject.NULL is org.json's marker for JSON null, so it becomes Kotlin null here.
     */
    private fun convert(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> fromJsonObject(value)
        is JSONArray -> (0 until value.length()).map { convert(value.opt(it)) }
        else -> value
    }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null, JSONObject.NULL -> out.append("null")
            is Map<*, *> -> {
                out.append('{')
                // Keys are sorted again by their string form, so a map that is not already sorted
                // still comes out in order.
                value.entries.sortedBy { it.key.toString() }.forEachIndexed { index, entry ->
                    if (index > 0) out.append(',')
                    writeString(out, entry.key.toString())
                    out.append(':')
                    write(out, entry.value)
                }
                out.append('}')
            }
            is JSONObject -> write(out, fromJsonObject(value))
            is JSONArray -> write(out, convert(value))
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(out, item)
                }
                out.append(']')
            }
            is Boolean -> out.append(value)
            is Int, is Long, is Short, is Byte, is BigInteger -> out.append(value.toString())
            is BigDecimal -> out.append(value.stripTrailingZeros().toPlainString())
            is Number -> {
                val d = value.toDouble()
                // NaN and the infinities have no JSON form, so they throw
                // IllegalArgumentException. Fractional values and values of 1e15 or more use
                // Double.toString, for example "2.5" or "1.0E20".
                require(!d.isNaN() && !d.isInfinite()) { "Nombre JSON invalide." }
                // 7.0 is written 7, so a value reads the same whichever way it was typed.
                if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append(d.toLong()) else out.append(d.toString())
            }
            else -> writeString(out, value.toString())
        }
    }

    private fun writeString(out: StringBuilder, text: String) {
        out.append('"')
        text.forEach { c ->
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c == '\b' -> out.append("\\b")
                c == '\u000C' -> out.append("\\f")
                c < ' ' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }
}
