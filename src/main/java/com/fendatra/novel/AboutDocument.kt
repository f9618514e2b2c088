/*
 * Immutable value class holding a document's title, short summary and full content text.
 */
package com.fendatra.novel

data class AboutDocument(
    val title: String,
    val summary: String,
    val content: String
)
