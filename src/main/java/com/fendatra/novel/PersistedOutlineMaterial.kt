/*
 * Holds one outline material entry as immutable values.
 */
package com.fendatra.novel

/**
 * novelId defaults to null, so callers may leave it out.
 */
data class PersistedOutlineMaterial(
    val id: String,
    val novelId: String? = null,
    val type: String,
    val title: String,
    val content: String,
    val tags: List<String>,
    val updatedAt: String,
)
