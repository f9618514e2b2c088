/*
 * Holds one named, typed setting entry with its content and sort order for export.
 */
package com.fendatra.novel

data class ProjectExportSetting(
    val setting_type: String = "",
    val name: String = "",
    val content: String = "",
    val sort_order: Int = 0
)
