/*
 * Groups an ordered list of chapters under one titled volume.
 */
package com.fendatra.novel

data class PersistedVolume(
    val id: String,
    val title: String,
    val chapters: List<PersistedChapter>,
)
