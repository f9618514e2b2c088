/*
 * Internal data class that pairs a chapter number and title with that chapter's text.
 */
package com.fendatra.novel

internal data class FourDimDocument(
    val chapterNo: Int,
    val title: String,
    val text: String
)
