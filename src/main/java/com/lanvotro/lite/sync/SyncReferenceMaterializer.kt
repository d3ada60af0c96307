package com.lanvotro.lite.sync

/**
 * Sentinel values used in place of an organization or site id.
 */
const val GLOBAL_REFERENCE_ORGANIZATION = "__GLOBAL__"
const val GLOBAL_REFERENCE_SITE = "__GLOBAL__"
const val ORGANIZATION_REFERENCE_SITE = "__ORG__"
