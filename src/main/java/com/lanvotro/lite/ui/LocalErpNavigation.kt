package com.lanvotro.lite.ui

/**
 * The destinations that LocalErpDestinationScreen renders under its own top bar. The values are
 * distinct from every drawer entry id, which LocalErpDestinationContent routes.
 */
object LocalErpNavigation {
    const val SELL_HOME = "sell_home"
    const val EXPENSES = "expenses"
    const val REPORTS = "reports"
    const val ADMIN = "admin"
    const val ADMIN_FULL = "admin_full"
    const val POS_PRINT = "pos_print"
}
