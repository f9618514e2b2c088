package com.fendatra.novel

/**
 * Returns a chapter's id as an untyped value that can serve as a lazy-list item key.
 */
internal object ChapterIdSelector : Function1<Chapter, Any> {
    override fun invoke(chapter: Chapter): Any = chapter.id
}
