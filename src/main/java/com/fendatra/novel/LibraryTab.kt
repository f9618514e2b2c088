/*
 * Enumerates four fixed library sections, declared in order from WORKS to INSPIRATIONS.
 */
package com.fendatra.novel

enum class LibraryTab {
    WORKS,
    CHARACTERS,
    OUTLINES,
    INSPIRATIONS
}
