/*
 * Tells whether a cart line is a physical product or a service.
 */
package com.lanvotro.lite.domain

enum class ItemType { PRODUCT, SERVICE }
