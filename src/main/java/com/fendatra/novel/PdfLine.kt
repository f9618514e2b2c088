/*
 * One line of PDF text, treated as a title only when isTitle is true.
 */
package com.fendatra.novel

internal data class PdfLine(
    val text: String,
    val isTitle: Boolean = false
)
