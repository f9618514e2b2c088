/*
 * Holds cached license state as immutable values; each field has a default, so a call with no
 * arguments builds a complete instance.
 */
package com.fendatra.novel

data class PersistedLicenseCache(
    val apiBase: String = "https://license.example/api.php",
    val licenseKey: String = "",
    val deviceFingerprint: String = "",
    val deviceName: String = "",
    val productName: String = "",
    val expiresAt: String = "",
    val lastVerifiedAt: String = "",
    val unbindUsed: Int = 0,
    val maxUnbinds: Int = 0
)
