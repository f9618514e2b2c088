/*
 * Summary of a backup: export time, per-type item counts and an optional mode label.
 */
package com.fendatra.novel

data class BackupPreview(
    val exportedAt: String,
    val novelsCount: Int,
    val chaptersCount: Int,
    val charactersCount: Int,
    val outlinesCount: Int,
    val inspirationsCount: Int,
    val modeLabel: String = ""
)
