/*
 * Content-type function that returns null for every value, so all items share one type.
 */
package com.lanvotro.lite.ui

object HardwareConfigItemNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
