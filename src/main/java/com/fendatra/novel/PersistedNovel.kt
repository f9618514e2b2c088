/*
 * Holds one novel as immutable values, with its chapters reached only through the nested
 * PersistedVolume list.
 */
package com.fendatra.novel

/**
 * Both timestamps are plain strings, so no date format is checked here.
 */
data class PersistedNovel(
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
    val volumes: List<PersistedVolume>,
)
