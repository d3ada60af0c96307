package com.lanvotro.lite.ui

import com.lanvotro.lite.domain.LicenseContract

object AppConfig {
    /** The edition this build is: the product code its licences name. */
    const val PRODUCT_EDITION: String = LicenseContract.PRODUCT_CODE
}
