/*
 * Holds one exported character; every field defaults to empty text, and the sort order to zero.
 */
package com.fendatra.novel

data class ProjectExportCharacter(
    val name: String = "",
    val role_type: String = "",
    val age: String = "",
    val personality: String = "",
    val background: String = "",
    val goal: String = "",
    val notes: String = "",
    val sort_order: Int = 0,
)
