/*
 * Pairs the section being edited with its draft text, which starts empty.
 */
package com.fendatra.novel

internal data class ContentEditorState(
    val kind: ContentEditorKind,
    val content: String = "",
)
