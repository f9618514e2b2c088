package com.fendatra.novel

/**
 * Private to this file; pairs a value with its chapter number.
 */
internal data class FourDimStateEntry(val value: String, val chapterNo: Int)
