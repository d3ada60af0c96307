/*
 * UI roles, each with an ascending numeric rank and a French display label.
 */
package com.lanvotro.lite.ui

enum class AndroidUiRole(val rank: Int, val label: String) {
    CASHIER(10, "Caissier"),
    SUPERVISOR(20, "Superviseur"),
    ADMIN(30, "Administrateur"),
}
