/*
 * The two states a chapter can be in: draft or published.
 */
package com.fendatra.novel

enum class ChapterStatus {
    DRAFT,
    PUBLISHED,
}
