/*
 * Formats a character's stored profile text under a bracketed name header, falling back to fixed
 * text when no profile matches.
 */
package com.fendatra.novel

internal class FourDimKeyProfileMapper(
    private val profiles: Map<String, MemoryCharacterProfile>,
) : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence {
        val text = profiles[name]?.text ?: "暂无基础档案；以实际正文为准，不得编造既有设定。"
        return "【$name】\n$text"
    }
}
