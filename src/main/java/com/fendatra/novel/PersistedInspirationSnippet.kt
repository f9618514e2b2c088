/*
 * Holds one saved inspiration snippet, keeping its creation time as a String.
 */
package com.fendatra.novel

data class PersistedInspirationSnippet(
    val id: String,
    val title: String,
    val content: String,
    val category: String,
    val tags: List<String>,
    val createdAt: String
)
