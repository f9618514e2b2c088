package com.fendatra.novel

/**
 * A sample work with category, genre, tags and a like count.
 */
data class HitExemplar(
    val id: String,
    val title: String,
    val category: String,
    val genre: String,
    val content: String,
    val tags: List<String>,
    val likes: Int,
)
