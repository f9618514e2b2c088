package com.fendatra.novel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

internal const val DEFAULT_LICENSE_API_BASE = "https://license-portal.example/api.php"

internal const val DEFAULT_LICENSE_PORTAL_URL = "https://license-portal.example/"

/**
 * Blank parts are dropped before joining, so there is no stray space; when both are blank a fixed
 * label is used.
 */
internal fun getDefaultDeviceName(): String {
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    val value = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ")
    return value.ifBlank { "Android 设备" }
}

@SuppressLint("HardwareIds")
internal fun buildDeviceFingerprint(context: Context): String {
    // A null ANDROID_ID becomes empty, and the other fields still feed the hash.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        .orEmpty()
    // Any change to ANDROID_ID or these build fields yields a different fingerprint.
    val source = listOf(
        androidId,
        Build.BRAND.orEmpty(),
        Build.MANUFACTURER.orEmpty(),
        Build.MODEL.orEmpty(),
        Build.DEVICE.orEmpty()
    ).joinToString("|")
    return sha256(source.ifBlank { "unknown-android-device" })
}

private fun sha256(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
    // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters.
    return digest.joinToString("") { byte -> "%02x".format(byte) }
}

internal fun currentTimeText(): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return format.format(Date())
}

internal fun parseLicenseExpiry(value: String): LocalDateTime? {
    val text = value.trim()
    // Blank input and input no pattern accepts both give null.
    if (text.isBlank()) return null
    // Tried in order, so the first pattern that parses wins; with seconds, then minutes only, then
    // ISO with a "T".
    val formatters = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
        DateTimeFormatter.ISO_LOCAL_DATE_TIME
    )
    for (formatter in formatters) {
        val parsed = runCatching { LocalDateTime.parse(text, formatter) }.getOrNull()
        if (parsed != null) return parsed
    }
    // A bare date counts as valid until the end of that day.
    return runCatching {
        LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atTime(23, 59, 59)
    }.getOrNull()
}
