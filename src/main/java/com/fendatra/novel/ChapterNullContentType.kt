package com.fendatra.novel

/**
 * Gives every list item the same null content type.
 */
private object ChapterNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
