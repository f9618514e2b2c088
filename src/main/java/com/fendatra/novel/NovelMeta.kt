/*
 * Holds one novel's metadata, with status and both dates kept as plain strings and a sortIndex
 * number for ordering.
 */
package com.fendatra.novel

internal data class NovelMeta(
    val id: String,
    val title: String,
    val cover: String,
    val genre: String,
    val summary: String,
    val worldview: String,
    val plannedChapters: Int,
    val status: String,
    val totalWords: Int,
    val updatedAt: String,
    val createdAt: String,
    val author: String,
    val tags: List<String>,
    val sortIndex: Int
)
