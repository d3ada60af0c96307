/*
 * Holds a permission token with its label; equality compares both fields.
 */
package com.lanvotro.lite.ui

data class LocalPermissionDefinition(val token: String, val label: String)
