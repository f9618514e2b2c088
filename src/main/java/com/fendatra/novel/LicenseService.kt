/*
 * Activates, verifies and unbinds a license key for this device by sending JSON POSTs to a license
 * server, and turns the replies into LicenseCache values. Each public call trims and checks the
 * key, builds a payload that carries a SHA-256 fingerprint of the device, and passes it to
 * request. request runs on the IO dispatcher and turns every failure into an IllegalStateException
 * with a message. activate and verify map the reply's license object into a new cache stamped with
 * the local time, while unbind returns only the server's message.
 */
package com.fendatra.novel

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LicenseService(private val context: Context) {
    /**
     * One client per service instance, shared by every call, with a 20-second limit on connecting,
     * reading and writing.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    fun getDeviceFingerprint(): String = buildDeviceFingerprint(context)

    fun getDefaultDeviceName(): String = com.fendatra.novel.getDefaultDeviceName()

    suspend fun activate(apiBase: String, licenseKey: String, deviceName: String): LicenseOperationResult {
        val normalizedKey = licenseKey.trim()
        // A blank name falls back to the manufacturer and model, for example "Xiaomi 2201123C".
        val normalizedName = deviceName.trim().ifBlank { getDefaultDeviceName() }
        // The key is checked before any network work, so a blank key fails with
        // IllegalArgumentException instead of the connection error.
        if (normalizedKey.isBlank()) {
            throw IllegalArgumentException("请输入 License Key。")
        }
        val response = request(
            url = apiUrl(apiBase, "activate"),
            payload = JSONObject().apply {
                put("license_key", normalizedKey)
                put("device_fingerprint", getDeviceFingerprint())
                put("device_name", normalizedName)
            }
        )
        return LicenseOperationResult(
            message = response.optString("message").ifBlank { "授权激活成功。" },
            license = buildLicenseCache(apiBase, normalizedKey, normalizedName, response)
        )
    }

    /**
     * The device name is not sent here; it only fills the returned cache.
     */
    suspend fun verify(apiBase: String, licenseKey: String, deviceName: String): LicenseOperationResult {
        val normalizedKey = licenseKey.trim()
        val normalizedName = deviceName.trim().ifBlank { getDefaultDeviceName() }
        if (normalizedKey.isBlank()) {
            throw IllegalArgumentException("当前没有可校验的 License Key。")
        }
        val response = request(
            url = apiUrl(apiBase, "verify"),
            payload = JSONObject().apply {
                put("license_key", normalizedKey)
                put("device_fingerprint", getDeviceFingerprint())
            }
        )
        return LicenseOperationResult(
            message = response.optString("message").ifBlank { "授权校验通过。" },
            license = buildLicenseCache(apiBase, normalizedKey, normalizedName, response)
        )
    }

    suspend fun unbind(apiBase: String, licenseKey: String, reason: String = "用户主动解绑"): String {
        val normalizedKey = licenseKey.trim()
        if (normalizedKey.isBlank()) {
            throw IllegalArgumentException("当前没有已缓存的 License Key。")
        }
        val response = request(
            url = apiUrl(apiBase, "unbind"),
            payload = JSONObject().apply {
                put("license_key", normalizedKey)
                put("device_fingerprint", getDeviceFingerprint())
                put("reason", reason.ifBlank { "用户主动解绑" })
            }
        )
        return response.optString("message").ifBlank { "当前设备已解绑。" }
    }

    fun openPurchasePage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://novel.example/")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Makes no network call: it points the cache at the normalized base and the current
     * fingerprint, and keeps every other field as it was.
     */
    fun refreshCache(cache: LicenseCache): LicenseCache {
        return cache.copy(
            apiBase = normalizeApiBase(cache.apiBase),
            deviceFingerprint = getDeviceFingerprint(),
            deviceName = cache.deviceName.ifBlank { getDefaultDeviceName() }
        )
    }

    /**
     * Either returns a parsed body whose success flag is true or throws IllegalStateException with
     * a message that can be shown to the user.
     */
    private suspend fun request(url: String, payload: JSONObject): JSONObject {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Accept", "application/json")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val body: JSONObject = try {
                client.newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty().ifBlank { "{}" }
                val parsed = runCatching { JSONObject(rawBody) }.getOrElse {
                    throw IllegalStateException("授权服务器返回了无法解析的数据。")
                }
                // Both an HTTP 2xx status and "success": true are required, and a missing flag
                // counts as false, so a 200 reply without the flag still fails.
                if (!response.isSuccessful || !parsed.optBoolean("success")) {
                    throw IllegalStateException(parsed.optString("message").ifBlank { "授权请求失败。" })
                }
                    parsed
                }
            } catch (error: IllegalArgumentException) {
                // Rethrown unchanged so parse and server errors keep their own messages instead of
                // being replaced by the connection error below.
                throw error
            } catch (error: IllegalStateException) {
                throw error
            } catch (error: Throwable) {
                // Any other failure (I/O, timeouts) is reported as a generic connection error.
                throw IllegalStateException("授权服务器连接失败，请稍后重试。")
            }
            body
        }
    }

    private fun buildLicenseCache(
        apiBase: String,
        licenseKey: String,
        deviceName: String,
        payload: JSONObject
    ): LicenseCache {
        // Without a license object the cache gets empty strings and zero unbind counts instead of
        // failing.
        val license = payload.optJSONObject("license") ?: JSONObject()
        return LicenseCache(
            apiBase = normalizeApiBase(apiBase),
            licenseKey = licenseKey,
            deviceFingerprint = getDeviceFingerprint(),
            deviceName = deviceName,
            productName = license.optString("product_name").trim(),
            expiresAt = license.optString("expires_at").trim(),
            lastVerifiedAt = currentTimeText(),
            unbindUsed = license.optInt("unbind_used", 0),
            maxUnbinds = license.optInt("max_unbinds", 0)
        )
    }

    private fun apiUrl(apiBase: String, action: String): String {
        val baseUrl = normalizeApiBase(apiBase)
        // For example, "api.php?x=1&" is trimmed to "api.php?x=1" and becomes
        // "api.php?x=1&action=verify", while a plain "api.php" gets "?action=verify".
        val separator = if (baseUrl.contains('?')) "&" else "?"
        return "$baseUrl${separator}action=$action"
    }

    private fun normalizeApiBase(apiBase: String): String {
        // Trailing '?' and '&' are stripped so that apiUrl never produces "??" or "&&".
        return apiBase.trim().ifBlank { "https://novel.example/api.php" }.trimEnd('?', '&')
    }
}

internal const val DEFAULT_LICENSE_API_BASE = "https://license-portal.example/api.php"

internal const val DEFAULT_LICENSE_PORTAL_URL = "https://license-portal.example/"

internal fun getDefaultDeviceName(): String {
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    // Blank parts are dropped so no stray space is left, and if both are blank the generic Android
    // label is used.
    val value = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ")
    return value.ifBlank { "Android 设备" }
}

@SuppressLint("HardwareIds")
internal fun buildDeviceFingerprint(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        .orEmpty()
    // Null build fields become empty strings and the parts are joined with '|', so the same device
    // and Android ID always hash to the same value.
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
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
    return digest.joinToString("") { byte -> "%02x".format(byte) }
}

internal fun currentTimeText(): String {
    // Uses the device's default locale and time zone, in the same pattern that parseLicenseExpiry
    // tries first.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return format.format(Date())
}

internal fun parseLicenseExpiry(value: String): LocalDateTime? {
    val text = value.trim()
    // A blank value and text that no pattern accepts both return null, so callers must treat null
    // as "no known expiry".
    if (text.isBlank()) return null
    val formatters = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
        DateTimeFormatter.ISO_LOCAL_DATE_TIME
    )
    // The formatters are tried in order and the first one that succeeds decides the result.
    for (formatter in formatters) {
        val parsed = runCatching { LocalDateTime.parse(text, formatter) }.getOrNull()
        if (parsed != null) return parsed
    }
    // A bare date counts as valid until the end of that day.
    return runCatching {
        LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atTime(23, 59, 59)
    }.getOrNull()
}
