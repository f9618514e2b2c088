/*
 * Names the creation panels that can be shown, plus NONE.
 */
package com.fendatra.novel

enum class CreateWorkSheet {
    NONE,
    GENRE,
    TAGS,
    STYLE,
    TITLE,
    SUMMARY,
    CHARACTERS,
}
