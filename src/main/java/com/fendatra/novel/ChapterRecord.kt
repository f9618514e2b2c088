/*
 * Module-internal flat chapter row tied to a novel and volume; status is stored as plain text.
 */
package com.fendatra.novel

internal data class ChapterRecord(
    val id: String,
    val novelId: String,
    val volumeId: String,
    val title: String,
    val content: String,
    val wordCount: Int,
    val status: String,
    val updatedAt: String,
    val sortIndex: Int,
    val order: Int,
    val actualSummary: String?,
)
