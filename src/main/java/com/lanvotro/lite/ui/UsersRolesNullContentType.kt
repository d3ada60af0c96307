/*
 * A content-type function that returns null for every item it gets.
 */
package com.lanvotro.lite.ui

private object UsersRolesNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
