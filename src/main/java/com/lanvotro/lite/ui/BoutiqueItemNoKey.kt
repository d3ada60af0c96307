/*
 * Returns null for any item, so a list using it gets no explicit keys.
 */
package com.lanvotro.lite.ui

internal fun boutiqueItemNoKey(item: Any?): Nothing? = null
