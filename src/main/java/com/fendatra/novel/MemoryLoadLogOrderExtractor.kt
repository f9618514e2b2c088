/*
 * Reads regex group 1 as an integer; a missing group or non-numeric text gives null.
 */
package com.fendatra.novel

internal object MemoryLoadLogOrderExtractor : (MatchResult) -> Int? {
    override fun invoke(match: MatchResult): Int? = match.groupValues.getOrNull(1)?.toIntOrNull()
}
