/*
 * Pairs a message text with the resulting license state.
 */
package com.fendatra.novel

data class LicenseOperationResult(
    val message: String,
    val license: LicenseCache
)
