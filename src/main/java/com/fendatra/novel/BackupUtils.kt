/*
 * Writes backup JSON to a timestamped file in the cache exports folder, shares it through a
 * FileProvider URI and a chooser, and reads text back from a content URI.
 */
package com.fendatra.novel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex

fun shareBackupJsonFile(context: Context, backupJson: String, fileNamePrefix: String = "dazuojia-backup") {
    val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
    val file = File(exportDir, "${sanitizeExportFileName(fileNamePrefix)}-${backupTimestampSuffix()}.json")
    file.writeText(backupJson, Charsets.UTF_8)
    // The authority must match a FileProvider declared under that name, and the file must sit in a
    // path it exposes, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_SUBJECT, "大作家AI写小说数据备份")
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Started from the application context (the view model's exportBackup), the chooser needs its own task.
    context.startActivity(Intent.createChooser(shareIntent, "导出数据备份").apply {
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })
}

fun readTextFromUri(context: Context, uri: Uri): String {
    // A null stream from the resolver becomes IllegalArgumentException; use closes the reader
    // after it reads all text.
    return context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        ?: throw IllegalArgumentException("无法读取所选文件。")
}

internal fun backupTimestampSuffix(): String {
    val pattern = "yyyyMMdd-HHmmss"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
}

internal fun sanitizeExportFileName(value: String): String {
    // Each run of characters not allowed in file names becomes one underscore, so "a::b" gives
    // "a_b"; a blank result falls back to the default prefix.
    return value.replace(Regex("[\\\\/:*?\"<>|]+"), "_").ifBlank { "dazuojia-backup" }
}
