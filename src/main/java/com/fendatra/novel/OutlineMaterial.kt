/*
 * One outline material entry, whose novelId stays null unless one is given.
 */
package com.fendatra.novel

data class OutlineMaterial(
    val id: String,
    val novelId: String? = null,
    val type: String,
    val title: String,
    val content: String,
    val tags: List<String>,
    val updatedAt: String
)
