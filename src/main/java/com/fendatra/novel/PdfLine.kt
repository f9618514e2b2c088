package com.fendatra.novel

private data class PdfLine(
    val text: String,
    val isTitle: Boolean = false
)
