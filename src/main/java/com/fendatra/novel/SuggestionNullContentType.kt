package com.fendatra.novel

/**
 * Content-type function that gives no type for any suggestion chip.
 */
internal object SuggestionNullContentType : Function1<String, Void?> {
    override fun invoke(suggestion: String): Void? {
        return null
    }
}
