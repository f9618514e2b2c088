package com.fendatra.novel

/**
 * Pairs an editor kind with its text; content starts empty when omitted.
 */
private data class ContentEditorState(
    val kind: ContentEditorKind,
    val content: String = "",
)
