/*
 * Immutable novel record: metadata, status, word total, string timestamps, tags and volumes;
 * planned chapters default to one.
 */
package com.fendatra.novel

data class Novel(val id: String, val title: String, val cover: CoverPreset, val genre: String, val summary: String, val worldview: String, val plannedChapters: Int = 1, val status: NovelStatus, val totalWords: Int, val updatedAt: String, val createdAt: String, val author: String, val tags: List<String>, val volumes: List<Volume>)
