/*
 * Holds one bookstore listing: its metadata, cover preset, tags, worldview text, sample chapters
 * and reader comments, all fixed at construction.
 */
package com.fendatra.novel

data class BookstoreItem(
    val id: String,
    val title: String,
    val author: String,
    val cover: CoverPreset,
    val genre: String,
    val summary: String,
    val wordCount: Int,
    val readCount: String,
    val rating: Double,
    val tags: List<String>,
    val worldview: String,
    val sampleChapters: List<SampleChapter>,
    val comments: List<BookstoreComment>,
)
