/*
 * The three states a novel can be in: serializing, completed, or draft.
 */
package com.fendatra.novel

enum class NovelStatus {
    SERIALIZING,
    COMPLETED,
    DRAFT
}
