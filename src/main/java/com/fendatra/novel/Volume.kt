/*
 * Pairs a volume's id and title with its full chapter list.
 */
package com.fendatra.novel

data class Volume(
    val id: String,
    val title: String,
    val chapters: List<Chapter>
)
