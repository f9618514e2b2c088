/*
 * Stores the license details, with every field defaulting to empty or zero, and derives status
 * flags from them.
 */
package com.fendatra.novel

import java.time.LocalDateTime

data class LicenseCache(
    val apiBase: String = "https://license.example/api.php",
    val licenseKey: String = "",
    val deviceFingerprint: String = "",
    val deviceName: String = "",
    val productName: String = "",
    val expiresAt: String = "",
    val lastVerifiedAt: String = "",
    val unbindUsed: Int = 0,
    val maxUnbinds: Int = 0
) {
    val hasLicense: Boolean
        get() = licenseKey.isNotBlank()

    /**
     * Any non-blank timestamp counts as verified; how old it is is never checked.
     */
    val isVerified: Boolean
        get() = lastVerifiedAt.isNotBlank()

    // An unparseable or empty expiry counts as not expired.
    val isExpired: Boolean
        get() = parseLicenseExpiry(expiresAt)?.isAfter(LocalDateTime.now())?.not() ?: false

    /**
     * Needs a non-blank key and a verification time, with no expiry at or before now.
     */
    val isActive: Boolean
        get() = hasLicense && isVerified && !isExpired
}
