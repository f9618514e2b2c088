/*
 * Strips leading and trailing whitespace, as String.trim does by default.
 */
package com.fendatra.novel

internal typealias TrimmedText = (String) -> String

internal val trimmedText: TrimmedText = { it.trim() }
