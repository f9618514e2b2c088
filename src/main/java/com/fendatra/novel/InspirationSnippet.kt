/*
 * Holds one snippet's text with a category, a tag list and a creation timestamp kept as a string.
 */
package com.fendatra.novel

data class InspirationSnippet(
    val id: String,
    val title: String,
    val content: String,
    val category: String,
    val tags: List<String>,
    val createdAt: String
)
