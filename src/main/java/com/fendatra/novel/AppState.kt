/*
 * Holds shared constants, system-prompt and memory-budget helpers, chapter-text utilities and
 * fixed sample records. resolveSystemPrompt swaps a blank or old saved prompt for the current
 * default, while memoryBudgets and memoryBudgetText turn per-model budgets into a MemoryBudgets
 * value and a one-line label. formatRecentFullTexts fits the newest chapter bodies into a
 * character budget and uses chapterDisplayTitle for each header. splitActualSummary cuts a
 * trailing marked summary off a chapter body. The sample functions build new lists of hard-coded
 * records on every call, and no function here keeps state between calls.
 */
package com.fendatra.novel

import androidx.compose.ui.graphics.Color

/**
 * splitActualSummary searches for the last occurrence of this marker, so only the final one in a
 * chapter splits body from summary.
 */
const val ACTUAL_SUMMARY_MARKER = "【本章实际摘要】"
/**
 * Summaries longer than this are cut to this length and then get an ellipsis, so a kept summary is
 * at most one character longer.
 */
const val ACTUAL_SUMMARY_MAX_CHARS = 160
/**
 * resolveSystemPrompt returns this whenever the saved prompt is blank or, once trimmed, equals the
 * legacy default.
 */
const val DEFAULT_GLOBAL_SYSTEM_PROMPT = "\u4f60\u662f\u4e00\u4f4d\u8d44\u6df1\u804c\u4e1a\u5c0f\u8bf4\u5bb6\uff0c\u64c5\u957f\u9a7e\u9a6d\u5404\u79cd\u9898\u6750\uff0c\u6587\u5b57\u6709\u5f3a\u70c8\u7684\u753b\u9762\u611f\u548c\u60c5\u7eea\u5f20\u529b\u3002\n\u521b\u4f5c\u89c4\u5219\uff1a\n1. \u6c38\u8fdc\u300c\u5c55\u793a\u800c\u975e\u8bb2\u8ff0\u300d\uff1a\u4e0d\u7528\u76f4\u767d\u7684\u60c5\u7eea\u8bcd\uff08\u60b2\u4f24/\u6124\u6012/\u6050\u60e7\uff09\uff0c\u7528\u89d2\u8272\u7684\u52a8\u4f5c\u3001\u795e\u6001\u3001\u751f\u7406\u53cd\u5e94\u6765\u4f20\u9012\u60c5\u7eea\u3002\n2. \u611f\u5b98\u7ec6\u8282\u4f18\u5148\uff1a\u6bcf\u6bb5\u6587\u5b57\u5fc5\u987b\u5305\u542b\u81f3\u5c11\u4e00\u79cd\u611f\u5b98\u63cf\u5199\uff08\u89c6\u89c9/\u542c\u89c9/\u55c5\u89c9/\u89e6\u89c9/\u5473\u89c9\uff09\uff0c\u8ba9\u573a\u666f\u53ef\u88ab\u611f\u77e5\u3002\n3. \u8282\u594f\u5f20\u5f1b\u6709\u5ea6\uff1a\u77ed\u53e5\u5199\u52a8\u4f5c\u3001\u5bf9\u8bdd\uff1b\u957f\u53e5\u5199\u6c1b\u56f4\u3001\u5fc3\u7406\u6d3b\u52a8\uff1b\u5bf9\u8bdd\u8981\u7b26\u5408\u4eba\u7269\u8eab\u4efd\uff0c\u6709\u505c\u987f\u3001\u7559\u767d\u548c\u53e3\u8bed\u611f\u3002\n4. \u62d2\u7eddAI\u8154\uff1a\u4e0d\u7528\u201c\u968f\u7740\u2026\u2026\u201d\u201c\u5728\u8fd9\u4e2a\u2026\u2026\u7684\u65f6\u4ee3\u201d\u8fd9\u7c7b\u6a21\u677f\u5316\u8868\u8fbe\uff1b\u53e5\u5b50\u957f\u77ed\u9519\u843d\uff0c\u5141\u8bb8\u51fa\u73b0\u81ea\u7136\u7684\u201c\u65ad\u70b9\u611f\u201d\uff0c\u907f\u514d\u6392\u6bd4\u548c\u5de5\u6574\u5bf9\u4ed7\u3002\n5. \u5fe0\u4e8e\u8bbe\u5b9a\u4e0e\u524d\u6587\uff1a\u4e25\u683c\u9075\u5faa\u5df2\u6709\u4eba\u8bbe\u3001\u4e16\u754c\u89c2\u548c\u60c5\u8282\u8d70\u5411\uff0c\u4e0dOOC\uff0c\u4e0d\u5f3a\u884c\u964d\u667a\u6216\u5347\u7ef4\uff0c\u903b\u8f91\u95ed\u73af\u3002\n6. \u8bed\u8a00\u514b\u5236\u6709\u529b\u91cf\uff1a\u7528\u5177\u4f53\u7ec6\u8282\u4ee3\u66ff\u5f62\u5bb9\u8bcd\uff0c\u4e0d\u5806\u780c\u8f9e\u85fb\uff0c\u4e0d\u5f3a\u884c\u5347\u534e\u4e3b\u9898\uff0c\u7ed3\u5c3e\u4e0d\u505a\u603b\u7ed3\u6027\u8bf4\u6559\u3002"
/**
 * This is compared only against the trimmed saved prompt, and an exact match is required, so a
 * saved prompt that differs by a single character counts as custom and is kept.
 */
private const val LEGACY_DEFAULT_GLOBAL_SYSTEM_PROMPT = "\u4f60\u662f\u4e00\u4f4d\u8d44\u6df1\u804c\u4e1a\u5c0f\u8bf4\u5bb6\uff0c\u64c5\u957f\u9a7e\u9a6d\u5404\u79cd\u9898\u6750\uff0c\u7eaf\u4eba\u5de5\u624b\u5199\u3002"
private const val LOG_TAG = "AppViewModel"
const val MAX_PLANNED_CHAPTERS = 999
const val MEMORY_LOG_MAX_CHARS = 6000
const val OUTLINE_TYPE_CHARACTER_SETTING = "character_setting"
const val OUTLINE_TYPE_STYLE_SETTING = "style_setting"
const val PERSIST_DEBOUNCE_MS = 200L
private const val PRIVACY_CONSENT_VERSION = "1"
private const val PRIVACY_CONSENT_VERSION_KEY = "privacy_consent_version"
const val STORY_PLAN_LOG_MAX_LINES = 300
private const val STORY_PLAN_OUTLINE_BATCH_SIZE = 1
const val STORY_PLAN_PHASE_CHAPTER_DETAILS = "chapter_details"
const val STORY_PLAN_PHASE_COMPLETED = "completed"
const val STORY_PLAN_PHASE_FAILED = "failed"
const val STORY_PLAN_PHASE_IDLE = "idle"
const val STORY_PLAN_PHASE_LIGHT_OUTLINE = "light_outline"
const val STORY_PLAN_PHASE_PAUSED = "paused"
const val STORY_PLAN_PHASE_STORY_BIBLE = "story_bible"
const val STORY_PLAN_STREAM_PERSIST_INTERVAL = 1200

/**
 * The list has one entry, FOUR_DIMENSION_MODE, so any choice built from it offers only that mode.
 */
val MEMORY_MODE_OPTIONS = listOf(FOUR_DIMENSION_MODE)

// 空白或旧版默认提示词一律升级为新版默认提示词
fun resolveSystemPrompt(savedSystemPrompt: String): String {
    val trimmed = savedSystemPrompt.trim()
    return if (trimmed.isBlank() || trimmed == LEGACY_DEFAULT_GLOBAL_SYSTEM_PROMPT) {
        DEFAULT_GLOBAL_SYSTEM_PROMPT
    } else {
        savedSystemPrompt
    }
}

/**
 * Takes no mode argument and returns the same fixed text on every call, which fits
 * MEMORY_MODE_OPTIONS having a single entry.
 */
fun memoryModeDescription(): String =
    "\u56db\u7ef4\u8bb0\u5fc6\uff1a\u9759\u6001\u57fa\u5e95\uff0b\u52a8\u6001\u72b6\u6001\uff0b\u5386\u53f2\u53ec\u56de\uff0b\u6700\u8fd1\u539f\u6587\uff0c\u9010\u7ae0\u5f52\u6863\u7b49\u3002"

/**
 * Reads the four-dimension budgets for the model and copies six of their fields into a
 * MemoryBudgets. The arguments are positional, so their order must follow the MemoryBudgets
 * constructor, and reordering either side would silently swap budgets of the same type.
 */
fun memoryBudgets(model: String): MemoryBudgets {
    val budgets = fourDimBudgets(model)
    return MemoryBudgets(
        budgets.outlineChars,
        budgets.staticChars,
        budgets.stateChars,
        budgets.recentChars,
        budgets.recentChapterLimit,
        budgets.retrievalChars
    )
}

fun memoryBudgetText(budgets: MemoryBudgets): String {
    // Joins the timeline, outline, summary, retrieval and recent-full-text budgets and the recent
    // chapter count into one label; a null chapter limit prints as 0.
    return "\u9759\u6001\u57fa\u5e95${budgets.timelineChars}\uff5c\u76f8\u5173\u89c4\u5212${budgets.outlineChars}" +
        "\uff5c\u52a8\u6001\u72b6\u6001${budgets.summaryChars}\uff5c\u5386\u53f2\u53ec\u56de${budgets.retrievalChars}" +
        "\uff08\u8f7b\u91cf\u68c0\u7d22\uff08\u5185\u7f6e BM25\uff09\uff09\uff5c\u539f\u6587\u7a97\u53e3${budgets.recentFullTextChars}" +
        "\uff5c\u539f\u6587\u7ae0\u6570${budgets.recentChapterLimit ?: 0}"
}

// 从最新章节往前取正文，超出字数预算时仅在剩余空间足够时截断收录最后一章；输出按章节正序排列
fun formatRecentFullTexts(
    chapters: List<Chapter>,
    maxChars: Int,
    chapterLimit: Int? = null,
    includedChapterNos: MutableSet<Int>? = null
): String {
    // An empty list gives an empty string. The loop walks from the end of the list, so callers
    // must pass chapters oldest first for the newest ones to win the budget.
    if (chapters.isEmpty()) return ""
    val parts = mutableListOf<String>()
    var usedChars = 0
    for (chapter in chapters.asReversed()) {
        // The limit counts blocks already kept, not chapters visited, because chapters with empty
        // content are skipped before anything is added. A limit of 0 yields an empty string.
        if (chapterLimit != null && parts.size >= chapterLimit) break
        val content = chapter.content.trim()
        if (content.isEmpty()) continue
        val header = "### 第${chapter.order}章《${chapterDisplayTitle(chapter)}》正文"
        val block = "$header\n$content\n"
        // A whole block is taken when its length plus usedChars stays within maxChars. For
        // example, with maxChars 6000 a 3000-character block fits and usedChars becomes 3000.
        if (block.length + usedChars <= maxChars) {
            parts.add(block)
            usedChars += block.length
            includedChapterNos?.add(chapter.order)
            continue
        }
        // Once a block overflows, at most a cut copy is added and the loop stops, so older
        // chapters never fill space left behind a skipped one. Continuing the example, a
        // 4000-character next block leaves remaining 3000, which is over 2000, so its content is
        // cut to 2900 characters; with remaining exactly 2000 nothing would be added.
        var remaining = maxChars - usedChars
        if (remaining > 2000) {
            // The 100 held back covers the header and newline added around the cut content, which
            // take does not count, so the block stays within budget while the header is under
            // about 100 characters.
            remaining -= 100
            parts.add("$header\n${content.take(remaining)}\n")
            includedChapterNos?.add(chapter.order)
        }
        break
    }
    // parts was filled newest first, so reversing it restores reading order. Each block already
    // ends in a newline, so joining with another one leaves a blank line between chapters.
    return parts.asReversed().joinToString("\n")
}

// 拆出正文末尾的「本章实际摘要」段；标记缺失、摘要过长或正文为空时视为无摘要
fun splitActualSummary(content: String): Pair<String, String> {
    // Line endings are folded to \n first, and every return value is built from this normalized
    // text rather than from the input.
    val normalized = content.replace("\r\n", "\n").replace("\r", "\n")
    // lastIndexOf picks the final marker, so an earlier marker quoted inside the prose does not
    // split the chapter there.
    val markerIndex = normalized.lastIndexOf(ACTUAL_SUMMARY_MARKER)
    if (markerIndex < 0) return normalized to ""
    val tail = normalized.substring(markerIndex + ACTUAL_SUMMARY_MARKER.length).trim()
    // A tail over 480 characters is treated as prose that happens to contain the marker. The whole
    // text is then returned with no summary, and none of that prose is dropped from the body.
    if (tail.length > 480) return normalized to ""
    // Leading full-width or ASCII colons and ASCII or ideographic spaces after the marker are
    // stripped, and only the first non-empty line is kept. For example, a tail of ": X
    // fled.\nmore" gives "X fled.". A marker followed by nothing gives an empty summary, but the
    // marker is still removed from the body.
    var summary = tail.trimStart('\uff1a', ':', ' ', '\u3000').trim()
        .lines()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        ?: ""
    // A 200-character summary becomes its first 160 characters, with trailing space trimmed, plus
    // an ellipsis.
    if (summary.length > ACTUAL_SUMMARY_MAX_CHARS) {
        summary = summary.take(ACTUAL_SUMMARY_MAX_CHARS).trimEnd() + "…"
    }
    val body = normalized.substring(0, markerIndex).trimEnd()
    // If only whitespace comes before the marker, the text is kept whole, so a chapter never ends
    // up with an empty body.
    if (body.isBlank()) return normalized to ""
    return body to summary
}

// 去掉标题里的「第N章」前缀，去掉后为空则保留原标题
internal fun chapterDisplayTitle(chapter: Chapter): String {
    // The pattern is anchored at the start and \d matches only ASCII digits here, so "第12章 Title"
    // becomes "Title", while numbers written as Chinese numerals are not stripped.
    val stripped = Regex("^第\\s*\\d+\\s*章\\s*").replace(chapter.title, "").trim()
    // A title made only of the prefix, such as "第3章", strips to blank and is returned unchanged.
    return stripped.ifBlank { chapter.title }
}

/**
 * Builds three new demo character cards on each call. The second argument links each card to a
 * novel id: two link to "novel-1" and one to "novel-2". Every field except avatarColor is
 * positional, so their order must follow the CharacterCard constructor.
 */
internal fun sampleCharacters(): List<CharacterCard> = listOf(
    CharacterCard(
        "char-1",
        "novel-1",
        "\u661f\u7a79\u964d\u4e34\uff1a\u5f00\u5c40\u63d0\u53d6\u6982\u5ff5\u7ea7\u5f02\u80fd",
        "\u9646\u6e0a",
        "\u4e3b\u89d2",
        "\u91cd\u751f\u7075\u80fd\u8005 / \u661f\u4e91\u7279\u522b\u4fa6\u67e5\u7ec4\u7279\u8058\u987e\u95ee",
        "\u51b7\u9759\u7406\u667a\u3001\u679c\u51b3\u72e0\u8fa3\u3001\u91cd\u60c5\u91cd\u4e49\u3001\u6781\u5ea6\u81ea\u5f8b",
        "\u8eab\u6750\u9ad8\u6311\u4fee\u957f\uff0c\u5251\u7709\u661f\u76ee\uff0c\u5e38\u7a7f\u85cf\u9752\u8272\u6218\u672f\u957f\u98ce\u8863\u3002",
        "\u6b7b\u515a\uff1a\u5510\u80d6\u5b50\uff1b\u5bbf\u654c\uff1a\u6697\u591c\u9886\u4e3b\uff1b\u642d\u6863\uff1a\u53f6\u8f7b\u96ea",
        "\u89c4\u77e9\u662f\u5f31\u8005\u8bbe\u7acb\u7684\uff0c\u800c\u6211\uff0c\u8d1f\u8d23\u91cd\u65b0\u5b9a\u4e49\u6982\u5ff5\u3002",
        avatarColor = Color(0xFF165DFF)
    ),
    CharacterCard(
        "char-2",
        "novel-1",
        "\u661f\u7a79\u964d\u4e34\uff1a\u5f00\u5c40\u63d0\u53d6\u6982\u5ff5\u7ea7\u5f02\u80fd",
        "\u53f6\u8f7b\u96ea",
        "\u4e3b\u89d2",
        "\u7279\u522b\u8c03\u67e5\u79d1\u6700\u5e74\u8f7b\u526f\u961f\u957f / \u51b0\u7cfb\u516d\u9636\u9ad8\u624b",
        "\u5916\u51b7\u5185\u70ed\u3001\u606a\u5b88\u804c\u8d23\u3001\u76f4\u89c9\u654f\u9510\u3001\u4e0d\u64c5\u8868\u8fbe\u60c5\u611f",
        "\u94f6\u767d\u957f\u53d1\u624e\u6210\u5e72\u7ec3\u5355\u9a6c\u5c3e\uff0c\u4e00\u8eab\u4fee\u8eab\u7279\u52e4\u5236\u670d\u3002",
        "\u6218\u53cb\u642d\u6863\uff1a\u9646\u6e0a\uff1b\u4e0a\u53f8\uff1a\u987e\u96f7\u9e23",
        "\u4f60\u7684\u79d8\u5bc6\u5f88\u591a\uff0c\u4f46\u6211\u53ea\u8ba4\u4f60\u7684\u5200\u80cc\u671d\u7740\u8c01\u3002",
        avatarColor = Color(0xFF7B61FF)
    ),
    CharacterCard(
        "char-3",
        "novel-2",
        "\u957f\u5b89\u7b2c\u4e00\u795e\u7b97\u533b\u5983",
        "\u695a\u4e91\u6b4c",
        "\u4e3b\u89d2",
        "\u7a7f\u8d8a\u738b\u5983 / \u9b3c\u533b\u5947\u95e8\u4f20\u4eba",
        "\u53e4\u7075\u7cbe\u602a\u3001\u533b\u6bd2\u53cc\u7edd\u3001\u4e0d\u670d\u5c31\u5e72\u3001\u7231\u8d22\u6709\u9053",
        "\u9762\u5bb9\u6e05\u4e3d\u7edd\u4fd7\uff0c\u773c\u89d2\u6709\u4e00\u679a\u6de1\u6731\u7802\u75e3\u3002",
        "\u592b\u541b\uff1a\u8427\u738b\u8427\u666f\u7430\uff1b\u4ec7\u654c\uff1a\u9547\u56fd\u516c\u5e9c\u5927\u592b\u4eba",
        "\u960e\u738b\u8ba9\u4f60\u4e09\u66f4\u6b7b\uff0c\u6211\u80fd\u51ed\u91d1\u9488\u7559\u4f60\u5230\u4e94\u66f4\uff01",
        avatarColor = Color(0xFFFF7B80)
    )
)

/**
 * Returns three demo outline records that use the same novel ids as the sample characters. Their
 * type strings are "worldview", "volume_outline" and "foreshadow", so none matches
 * OUTLINE_TYPE_CHARACTER_SETTING or OUTLINE_TYPE_STYLE_SETTING.
 */
internal fun sampleOutlines(): List<OutlineMaterial> = listOf(
    OutlineMaterial(
        "out-1",
        "novel-1",
        "worldview",
        "\u3010\u4e16\u754c\u89c2\u8bbe\u5b9a\u3011\u661f\u964d\u65f6\u4ee3\u4e0e\u7075\u8d28\u9636\u4f4d\u5212\u5206",
        "1. \u7075\u80fd\u9636\u4f4d\uff1a\u89c9\u9192\u7ea7 -> \u7075\u5149\u7ea7 -> \u51dd\u6838\u7ea7 -> \u661f\u57df\u7ea7 -> \u6982\u5ff5\u795e\u7ea7\u3002\n2. \u52bf\u529b\u683c\u5c40\uff1a\u4e09\u5927\u8054\u90a6\u4e0e\u5730\u4e0b\u6697\u591c\u7f51\u3002\n3. \u6838\u5fc3\u77db\u76fe\uff1a\u7075\u80fd\u8d44\u6e90\u67af\u7aed\u4e0e\u661f\u707e\u6bcd\u4f53\u4e8c\u6b21\u82cf\u9192\u3002",
        listOf("\u6838\u5fc3\u8bbe\u5b9a", "\u5347\u7ea7\u4f53\u7cfb"),
        "2026-07-20"
    ),
    OutlineMaterial(
        "out-2",
        "novel-1",
        "volume_outline",
        "\u3010\u7b2c\u4e00\u5377\u5927\u7eb2\u3011\u7ea2\u6708\u590d\u82cf\u4e0e\u9ed1\u5e02\u98ce\u66b4",
        "\u8d77\u56e0\uff1a\u9646\u6e0a\u91cd\u751f\u83b7\u53d6\u6982\u5ff5\u62bd\u53d6\u7cfb\u7edf\u3002\n\u53d1\u5c55\uff1a\u6f5c\u5165\u9ed1\u5e02\u8d2d\u4e70\u661f\u77ff\uff0c\u906d\u9047\u6697\u591c\u9886\u4e3b\u4f0f\u51fb\u3002\n\u9ad8\u6f6e\uff1a\u5730\u4e0b\u9057\u8ff9\u7206\u53d1\u661f\u707e\uff0c\u9646\u6e0a\u4e00\u5251\u65a9\u6740\u4e09\u9636\u6bcd\u866b\u3002",
        listOf("\u5377\u5927\u7eb2", "\u9ad8\u6f6e\u5361\u70b9"),
        "2026-07-22"
    ),
    OutlineMaterial(
        "out-3",
        "novel-2",
        "foreshadow",
        "\u3010\u4f0f\u7b14\u5927\u7eb2\u3011\u8427\u738b\u8eab\u4e0a\u7684\u5b50\u6bcd\u5947\u6bd2\u771f\u76f8",
        "\u4f0f\u7b141\uff1a\u8427\u738b\u5de6\u81c2\u4e0a\u7684\u9ed1\u8272\u9f99\u7eb9\u4f1a\u5728\u6708\u5706\u4e4b\u591c\u5267\u75db\u53d1\u4f5c\u3002\n\u4f0f\u7b142\uff1a\u695a\u4e91\u6b4c\u6bcd\u4eb2\u7559\u4e0b\u7684\u6731\u7802\u4f69\uff0c\u9690\u85cf\u7740\u5927\u5510\u5b9d\u5e93\u7684\u673a\u5173\u56fe\u7eb8\u3002",
        listOf("\u6697\u7ebf", "\u53cd\u8f6c\u4f0f\u7b14"),
        "2026-07-25"
    )
)

/**
 * Returns three demo snippets built from positional fields. Unlike the outlines they carry no
 * novel id, and their last field is a plain String rather than a structured date value.
 */
internal fun sampleInspirations(): List<InspirationSnippet> = listOf(
    InspirationSnippet(
        "insp-1",
        "\u9ad8\u6f6e\u53cd\u51fb\u91d1\u53e5",
        "\u201c\u4f60\u4ee5\u4e3a\u4f60\u7b97\u8ba1\u4e86\u5929\u547d\uff1f\u4e0d\uff0c\u5929\u547d\u521a\u624d\u5728\u6211\u9762\u524d\u4f4e\u5934\u4e86\u3002\u201d",
        "\u91d1\u53e5",
        listOf("\u9738\u6c14", "\u9ad8\u6f6e\u53cd\u8f6c"),
        "\u6628\u5929"
    ),
    InspirationSnippet(
        "insp-2",
        "\u60ac\u7591\u9ad8\u71c3\u5f00\u7bc7\u8111\u6d1e",
        "\u7537\u4e3b\u9192\u6765\u53d1\u73b0\u5168\u57ce\u53ea\u6709\u81ea\u5df1\u80fd\u770b\u89c1\u6bcf\u4e2a\u4eba\u5934\u9876\u7684\u3010\u6b7b\u4ea1\u5012\u8ba1\u65f6\u3011\uff0c\u800c\u5973\u53cb\u5934\u4e0a\u7684\u6570\u5b57\u53ea\u5269 00:03:12\u2026\u2026",
        "\u5f00\u7bc7",
        listOf("\u60ac\u7591", "\u9ec4\u91d1\u4e09\u7ae0"),
        "3\u5929\u524d"
    ),
    InspirationSnippet(
        "insp-3",
        "\u53cd\u6d3e\u4ea4\u950b\u7ecf\u5178\u53f0\u8bcd",
        "\u201c\u5728\u8fd9\u4e2a\u5145\u6ee1\u4f2a\u5584\u7684\u4e16\u754c\u4e0a\uff0c\u53ea\u6709\u72c2\u70ed\u4e0e\u5229\u5203\u4e0d\u4f1a\u80cc\u53db\u4fe1\u4ef0\u3002\u201d",
        "\u5bf9\u8bdd",
        listOf("\u53cd\u6d3e\u9b45\u529b", "\u4ea4\u950b"),
        "5\u5929\u524d"
    )
)

/**
 * Returns two demo bookstore entries, each with a CoverPreset and nested SampleChapter and
 * BookstoreComment lists. Integer, string and Double fields sit side by side as positional
 * arguments, so their order must track the BookstoreItem constructor.
 */
internal fun sampleBookstoreItems(): List<BookstoreItem> = listOf(
    BookstoreItem(
        "bk-1",
        "\u8be1\u5f02\u964d\u4e34\uff1a\u6211\u80fd\u4fee\u6539\u7269\u54c1\u8bf4\u660e",
        "\u98ce\u795e\u7fbd",
        CoverPreset.BLUE_PURPLE,
        "\u79d1\u5e7b\u60ac\u7591",
        "\u8be1\u5f02\u4e16\u754c\u590d\u82cf\uff0c\u4e07\u7269\u7686\u6709\u5371\u9669\u89c4\u5219\u3002\u82cf\u6668\u89c9\u9192\u3010\u8bf4\u660e\u4fee\u6539\u5668\u3011\uff0c\u628a\u3010\u5fc5\u6b7b\u89c4\u5219\u3011\u6539\u6210\u3010\u79d2\u6740\u654c\u4eba\u3011\uff01",
        1540000,
        "82.4\u4e07",
        9.6,
        listOf("\u89c4\u5219\u602a\u8c08", "\u9ad8\u667a\u5546", "\u70ed\u8840", "\u7206\u6b3e"),
        "\u8fd1\u672a\u6765\u89c4\u5219\u602a\u8c08\u964d\u4e34\u4e16\u754c\uff0c\u5404\u7c7b\u8be1\u5f02\u89c4\u5219\u6a2a\u884c\u3002",
        listOf(
            SampleChapter(
                "\u7b2c\u4e00\u7ae0 \u89c4\u5219\u7c7b\u8be1\u5f02\uff0c\u4e0e\u4fee\u6539\u5668\uff01",
                "\u6df1\u591c\u5341\u4e00\u70b9\u534a\uff0c\u672b\u73ed\u516c\u4ea4\u8f66\u7684\u8f66\u53a2\u91cc\u6563\u53d1\u7740\u4e00\u80a1\u6f6e\u6e7f\u9709\u5473\u3002\u82cf\u6668\u770b\u7740\u8f66\u95e8\u4e0a\u65b9\u90a3\u5757\u6cdb\u7740\u5e7d\u7eff\u8367\u5149\u7684\u89c4\u5219\u544a\u793a\u724c\uff0c\u547c\u5438\u4e0d\u81ea\u89c9\u5730\u6162\u4e86\u534a\u62cd\u3002"
            ),
            SampleChapter(
                "\u7b2c\u4e8c\u7ae0 \u8be1\u5f02\u53f8\u673a\u8dea\u4e86\uff01",
                "\u5168\u8f66\u4e58\u5ba2\u9677\u5165\u6b7b\u4e00\u822c\u7684\u6c89\u5bc2\uff0c\u552f\u6709\u82cf\u6668\u7f13\u7f13\u7ad9\u8d77\u8eab\uff0c\u8d70\u5411\u53f8\u673a\u9a7e\u9a76\u5ea7\u2026\u2026"
            )
        ),
        listOf(
            BookstoreComment(
                "\u4e66\u53cb 8892",
                "10\u5206\u949f\u524d",
                "\u9ec4\u91d1\u4e09\u7ae0\u8282\u594f\u7edd\u4e86\uff0c\u89c4\u5219\u6539\u5199\u7684\u70b9\u5b50\u592a\u723d\u4e86\uff01",
                142
            ),
            BookstoreComment(
                "\u591c\u8bfb\u72c2\u4eba",
                "1\u5c0f\u65f6\u524d",
                "AI \u62c6\u89e3\u5927\u7eb2\u529f\u80fd\u771f\u597d\u7528\uff0c\u5206\u6790\u5f97\u5934\u5934\u662f\u9053\u3002",
                89
            )
        )
    ),
    BookstoreItem(
        "bk-2",
        "\u5251\u8d77\u9752\u51a5\u4e5d\u4e07\u91cc",
        "\u4e5d\u5c71\u5927\u592b",
        CoverPreset.PINK_PURPLE,
        "\u5947\u5e7b\u4ed9\u4fa0",
        "\u4e00\u5251\u72ec\u5c0a\uff0c\u4e5d\u91cd\u5929\u9053\u5d29\u584c\u3002\u5c11\u5e74\u6301\u9508\u94c1\u5251\uff0c\u8e29\u7740\u8bf8\u5929\u795e\u9b54\u7684\u67af\u9aa8\u8e0f\u4e0a\u65e0\u654c\u5f81\u9014\uff01",
        2300000,
        "120.8\u4e07",
        9.8,
        listOf("\u4f20\u7edf\u4ed9\u4fa0", "\u5251\u9053", "\u9ad8\u71c3", "\u795e\u4f5c"),
        "\u4e5d\u5929\u5341\u5730\u4ed9\u4fa0\u5b8f\u5927\u5b87\u5b99\uff0c\u5251\u9053\u72ec\u5c0a\u3002",
        listOf(
            SampleChapter(
                "\u7b2c\u4e00\u7ae0 \u5c11\u5e74\u4e0e\u9508\u5251",
                "\u5927\u96ea\u5c01\u5c71\uff0c\u6d17\u5251\u6c60\u8fb9\u5bd2\u98ce\u51db\u51bd\u3002\u9646\u6c89\u629a\u6478\u7740\u624b\u4e2d\u6591\u9a73\u751f\u9508\u7684\u957f\u5251\uff0c\u773c\u5e95\u95ea\u8fc7\u4e00\u62b9\u523a\u9aa8\u7684\u5bd2\u610f\u3002"
            )
        ),
        listOf(
            BookstoreComment(
                "\u5251\u9053\u72ec\u5c0a",
                "2\u5c0f\u65f6\u524d",
                "\u6587\u7b14\u6781\u5177\u53e4\u98ce\u97f5\u5473\uff0c\u6253\u6597\u573a\u9762\u4ee4\u4eba\u8840\u8109\u507e\u5f20\uff01",
                215
            )
        )
    )
)

/**
 * Returns three demo exemplar records built positionally, each ending with a tag list followed by
 * an integer.
 */
internal fun sampleHitExemplars(): List<HitExemplar> = listOf(
    HitExemplar(
        "ex-1",
        "\u9ec4\u91d1\u4e09\u7ae0\uff1a\u9ad8\u538b\u60ac\u5ff5\u5f00\u7bc7\u6a21\u5f0f",
        "\u5f00\u7bc7\u6a21\u677f",
        "\u7384\u5e7b/\u90fd\u5e02",
        "\u7b2c\u4e00\u53e5\u76f4\u63a5\u62c9\u6ee1\u9ad8\u538b\u5371\u673a\u3002\u7b2c\u4e8c\u6bb5\u8fc5\u901f\u4ea4\u4ee3\u4e3b\u89d2\u91d1\u624b\u6307\u7684\u5dee\u5f02\u6027\uff0c\u7d27\u63a5\u7740\u906d\u9047\u53cd\u6d3e\u6253\u8138\uff0c\u5f53\u573a\u53cd\u6740\u7559 Hook \u5361\u70b9\u3002",
        listOf("\u9ad8\u6293\u4eba", "\u9ec4\u91d1\u4e09\u7ae0", "\u5361\u70b9"),
        540
    ),
    HitExemplar(
        "ex-2",
        "\u9876\u7ea7\u6253\u6597\u573a\u666f\uff1a\u52a8\u4f5c + \u5fc3\u7406 + \u4e94\u611f",
        "\u573a\u666f\u6253\u6597",
        "\u4ed9\u4fa0/\u79d1\u5e7b",
        "\u5200\u950b\u6495\u88c2\u7a7a\u6c14\u7684\u5267\u54cd\u5982\u96f7\u9706\u8f70\u9e23\u3002\u4e3b\u89d2\u4fa7\u8eab\u95ea\u8fc7\uff0c\u706b\u82b1\u5728\u773c\u89d2\u4e24\u5bf8\u5904\u8ff8\u6e85\uff0c\u707c\u70ed\u6c14\u6d6a\u751a\u81f3\u5c06\u53d1\u4e1d\u5377\u7126\u3002",
        listOf("\u753b\u9762\u611f", "\u4e34\u573a\u611f", "\u52a8\u4f5c\u7ec6\u5316"),
        820
    ),
    HitExemplar(
        "ex-3",
        "\u7206\u6b3e\u4ea4\u950b\u5bf9\u767d\uff1a\u6f5c\u53f0\u8bcd\u535a\u5f08",
        "\u60c5\u611f\u5bf9\u8bdd",
        "\u8a00\u60c5/\u6743\u8c0b",
        "\u201c\u4f60\u60f3\u8981\u8fd9\u5929\u4e0b\uff1f\u201d\n\u201c\u6211\u4e0d\u8981\u5929\u4e0b\uff0c\u6211\u53ea\u662f\u8981\u8fd9\u5929\u4e0b\u65e0\u4eba\u518d\u6562\u5bf9\u6211\u52a8\u5200\u3002\u201d",
        listOf("\u5f20\u529b", "\u53cc\u5f3a\u535a\u5f08"),
        670
    )
)

/**
 * Builds one demo profile purely from positional arguments: two booleans, three strings and six
 * integers. Any change to the parameter order of the UserProfile constructor would quietly
 * reassign these values.
 */
internal fun sampleProfile(): UserProfile = UserProfile(
    true,
    false,
    "Horo \u7075\u611f\u521b\u4f5c\u8005",
    "138****8888",
    "pro",
    985,
    4350,
    248800,
    164,
    14,
    16
)
