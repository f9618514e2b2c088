/*
 * Builds the memory context for writing a chapter from deltas extracted per chapter. Model output
 * is parsed into a delta, and the deltas are folded in chapter order into latest-state maps, so a
 * later chapter overwrites an earlier value. State entries and outlines are ranked by token
 * overlap with a query, while past summaries, events and foreshadowing are ranked with BM25. Both
 * rankings share one tokenizer, and every section is trimmed greedily to a character budget.
 */
package com.fendatra.novel

import com.google.gson.JsonParser
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt

const val FOUR_DIMENSION_MODE = "四维记忆"
const val FOUR_DIMENSION_RETRIEVAL_STATUS = "轻量检索（内置 BM25）"

fun fourDimBudgets(model: String): FourDimBudgets {
    return FourDimBudgets(40_000, 16_000, 12_000, 18_000, 220_000, 30)
}

/**
 * NUL separators keep field boundaries apart, so title "ab" with content "c" hashes differently
 * from title "a" with content "bc"; the result is 64 lowercase hex characters.
 */
fun fourDimChapterSignature(chapterNo: Int, title: String, content: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest("$chapterNo\u0000$title\u0000$content".toByteArray())
        .joinToString("") { "%02x".format(it) }

// Latin words as whole tokens, CJK runs as overlapping character bigrams.
fun fourDimTokenize(text: String): List<String> = buildList {
    Regex("[a-z0-9_]+").findAll(text.lowercase()).forEach { add(it.value) }
    Regex("[\\u3400-\\u9fff]+").findAll(text).forEach { match ->
        val value = match.value
        // A run such as "记忆库" yields the bigrams "记忆" and "忆库".
        for (index in 0 until value.length - 1) add(value.substring(index, index + 2))
        // A lone CJK character forms no bigram, so it is kept as a token of its own.
        if (value.length == 1) add(value)
    }
}

/**
 * Overlap of the two token sets divided by the square root of their size product, with repeated
 * tokens ignored. For example, query tokens {a,b} against text tokens {b,c,d,e} give 1/sqrt(8) ≈
 * 0.354.
 */
fun fourDimLexicalScore(query: String, text: String): Double {
    val left = fourDimTokenize(query).toSet()
    val right = fourDimTokenize(text).toSet()
    if (left.isEmpty() || right.isEmpty()) return 0.0
    return left.intersect(right).size / sqrt(maxOf(1, left.size * right.size).toDouble())
}

// BM25 with k1 = 1.2 and b = 0.75.
fun fourDimBm25Scores(query: String, texts: List<String>): DoubleArray {
    val terms = fourDimTokenize(query).toSet()
    // With no texts or no query tokens, every score is 0.0 and the array keeps one slot per text.
    if (texts.isEmpty() || terms.isEmpty()) return DoubleArray(texts.size)
    val tokenized = texts.map { fourDimTokenize(it).groupingBy { token -> token }.eachCount() }
    val lengths = tokenized.map { it.values.sum() }
    // The floor of 1.0 keeps the division below finite when every text tokenizes to nothing.
    val averageLength = maxOf(1.0, lengths.sum().toDouble() / lengths.size)
    val documentFrequency = terms.associateWith { term ->
        tokenized.count { it.containsKey(term) }
    }
    return DoubleArray(texts.size) { index ->
        val frequencies = tokenized[index]
        val length = lengths[index].toDouble()
        terms.sumOf { term ->
            val frequency = frequencies[term] ?: return@sumOf 0.0
            val df = documentFrequency.getValue(term)
            // The 1.0 inside ln keeps the weight positive even when a term occurs in every text.
            val inverse = ln(1.0 + (texts.size - df + 0.5) / (df + 0.5))
            // Here 2.2 is k1 + 1 and 0.25 is 1 − b. For a text of average length holding the term
            // once, this term gives 1 × 2.2 / (1 + 1.2) = 1, so the score is just the inverse
            // weight.
            inverse * frequency * 2.2 / (frequency + 1.2 * (0.25 + 0.75 * length / averageLength))
        }
    }
}

fun parseFourDimDelta(raw: String?): FourDimDelta? {
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return null
    // Only the span from the first '{' to the last '}' is parsed, so prose or fences around the
    // JSON are tolerated.
    val start = text.indexOf('{')
    val end = text.lastIndexOf('}')
    if (start < 0 || end <= start) return null
    val json = runCatching { JsonParser.parseString(text.substring(start, end + 1)).asJsonObject }.getOrNull()
        ?: return null
    fun map(key: String): Map<String, String> {
        // Only primitive values are kept. Keys are trimmed and cut to 120 characters, values are
        // cut to 1,200, and pairs with a blank key or value are dropped.
        val obj = json[key]?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()
        return buildMap {
            obj.entrySet().forEach { (field, value) ->
                val normalizedValue = value.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
                if (field.trim().isNotBlank() && normalizedValue.isNotBlank()) {
                    put(field.trim().take(120), normalizedValue.take(1_200))
                }
            }
        }
    }
    val summary = json["summary"]?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
    // A missing or blank summary rejects the whole delta, even when the other sections are filled.
    if (summary.isBlank()) return null
    return FourDimDelta(
        summary = summary.take(4_000),
        characters = map("characters"),
        relationships = map("relationships"),
        plotArcs = map("plot_arcs"),
        foreshadowing = map("foreshadowing"),
        events = json["events"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf { value -> value.isJsonPrimitive }?.asString?.trim() }
            ?.filter { it.isNotBlank() }?.take(12)?.map { it.take(1_500) }.orEmpty()
    )
}

private fun applyFourDimDelta(
    target: LinkedHashMap<String, FourDimStateEntry>,
    values: Map<String, String>,
    chapterNo: Int
) {
    // Removing the key before putting it back moves it to the end of the insertion order, so
    // iteration lists the most recently updated entries last.
    values.forEach { (field, value) ->
        target.remove(field)
        target[field] = FourDimStateEntry(value, chapterNo)
    }
}

fun fourDimCharacterStates(
    chapters: List<FourDimChapter>,
    aliases: Map<String, String> = emptyMap()
): Map<String, Map<String, FourDimFieldState>> {
    val sortedChapters = chapters.sortedBy { it.chapterNo }
    val states = mutableMapOf<String, MutableMap<String, FourDimFieldState>>()

    // Only "current" events in the "characters" category count. Alias resolution merges names into
    // one entity, and per field the last change in chapter order, then event order, wins.
    sortedChapters.forEach { chapter ->
        chapter.delta.timeline
            .filter { it.narrativeMode == "current" }
            .forEach { event ->
                event.changes.filter { it.category == "characters" }.forEach { change ->
                    val entity = aliases[change.entity] ?: change.entity
                    states.getOrPut(entity) { linkedMapOf() }[change.field] = FourDimFieldState(
                        value = change.value,
                        chapterNo = chapter.chapterNo,
                        storyTime = event.storyTime,
                        eventId = "CH${chapter.chapterNo}:${event.id}",
                        evidence = change.evidence
                    )
                }
            }
    }
    return states
}

fun fourDimCharacterValue(fields: Map<String, FourDimFieldState>): String {
    return fields.entries.joinToString("\n") { entry ->
        val value = entry.value
        // A key without a dot uses the whole key both as the label and after the dot, so "mood"
        // renders as "mood.mood [mood]".
        val category = when (entry.key.substringBefore('.')) {
            "basic" -> "基础信息"
            "abilities" -> "能力"
            "location" -> "所在位置"
            "physical" -> "生理状态"
            "psychological" -> "心理状态"
            "assets" -> "资产/物品"
            else -> entry.key.substringBefore('.')
        }
        "$category.${entry.key.substringAfter('.')} [${entry.key}]：${value.value}" +
            "（第${value.chapterNo}章；${value.storyTime}；事件${value.eventId}）"
    }
}

fun fourDimStateText(
    chapters: List<FourDimChapter>,
    query: String,
    maxChars: Int,
    requiredNames: List<String> = emptyList(),
    aliases: Map<String, String> = emptyMap()
): String {
    val characters = linkedMapOf<String, FourDimStateEntry>()
    val relationships = linkedMapOf<String, FourDimStateEntry>()
    val plotArcs = linkedMapOf<String, FourDimStateEntry>()
    val foreshadowing = linkedMapOf<String, FourDimStateEntry>()
    chapters.sortedBy { it.chapterNo }.forEach { chapter ->
        val delta = chapter.delta
        applyFourDimDelta(characters, delta.characters, chapter.chapterNo)
        applyFourDimDelta(relationships, delta.relationships, chapter.chapterNo)
        applyFourDimDelta(plotArcs, delta.plotArcs, chapter.chapterNo)
        applyFourDimDelta(foreshadowing, delta.foreshadowing, chapter.chapterNo)
    }
    // Structured character states replace any flat entry for the same entity, dated by the newest
    // chapter among its fields.
    fourDimCharacterStates(chapters, aliases).forEach { (entity, fields) ->
        characters[entity] = FourDimStateEntry(fourDimCharacterValue(fields), fields.values.maxOf { it.chapterNo })
    }
    // Required names are resolved through aliases and deduplicated, keeping their first-seen
    // order.
    val orderedRequiredNames = requiredNames.map { aliases[it] ?: it }.distinct()
    val requiredText = if (orderedRequiredNames.isEmpty()) "" else
        "关键人物最新状态（必取档，不参与检索裁剪）：\n" + orderedRequiredNames.joinToString("\n") { name ->
            "- $name：\n${characters[name]?.value ?: "暂无已提取动态状态，不得将基础设定中的未来计划当作事实。"}"
        }
    // When the required block alone exceeds maxChars, this throws IllegalArgumentException instead
    // of trimming anyone out.
    require(requiredText.length <= maxChars) { "关键人物状态超过上下文预算，请缩短档案；未静默遗漏人物。" }
    // Required characters are dropped from the optional sections so they are not listed twice.
    orderedRequiredNames.forEach(characters::remove)
    val headings = linkedMapOf(
        "角色实时状态" to characters,
        "阵营与关系" to relationships,
        "剧情进度" to plotArcs,
        "伏笔状态（已回收不得当作未回收）" to foreshadowing
    )
    // Each of the four sections gets an equal share minus 100. For example, maxChars 12,000 with a
    // 1,990-character required block gives (12,000 − 1,990 − 10) / 4 − 100 = 2,400.
    val sectionBudget = maxOf(0, (maxChars - requiredText.length - 10) / headings.size - 100)
    val optionalText = headings.entries.joinToString("\n\n") { (heading, values) ->
        val selected = values.entries.sortedWith(
            compareByDescending<Map.Entry<String, FourDimStateEntry>> {
                // Entries are ranked by token overlap of key plus value with the query, and ties
                // go to the newer chapter.
                fourDimLexicalScore(query, "${it.key}${it.value.value}")
            }.thenByDescending { it.value.chapterNo }
        )
        var used = 0
        val lines = selected.mapNotNull { entry ->
            val line = "- ${entry.key}｜${entry.value.value}（来源：第${entry.value.chapterNo}章）"
            // A line that does not fit is skipped rather than ending the section, so a shorter
            // line later can still fit; the +1 accounts for the newline.
            if (used + line.length > sectionBudget) null
            else { used += line.length + 1; line }
        }.joinToString("\n").ifBlank { "暂无已提取状态，以前文正文为准。" }
        "$heading：\n$lines"
    }
    // The final cut to maxChars also bounds the separators and headings that the section budgets
    // do not count.
    return listOf(requiredText, optionalText).filter { it.isNotBlank() }.joinToString("\n\n").take(maxChars)
}

// Passages of up to 1200 characters, overlapping by 200.
private fun splitFourDimPassages(text: String): List<String> {
    if (text.length <= 1_200) return listOf(text)
    return buildList {
        var start = 0
        // Windows advance by 1,000 characters. For example, a 2,500-character text yields
        // [0,1200), [1000,2200) and [2000,2500).
        while (start < text.length) {
            val end = minOf(start + 1_200, text.length)
            add(text.substring(start, end))
            if (end == text.length) break
            start += 1_000
        }
    }
}

private fun fourDimDocuments(chapters: List<FourDimChapter>): List<FourDimDocument> = chapters
    .sortedBy { it.chapterNo }.flatMap { chapter ->
        val delta = chapter.delta
        buildList {
            if (delta.summary.isNotBlank()) add(delta.summary)
            addAll(delta.events)
            delta.foreshadowing.forEach { (name, value) -> add("$name：$value") }
        }.distinct().filter { it.isNotBlank() }.flatMap(::splitFourDimPassages)
            .map { FourDimDocument(chapter.chapterNo, chapter.title, it) }
    }

fun retrieveFourDimHistory(
    chapters: List<FourDimChapter>,
    query: String,
    topK: Int = 8,
    maxChars: Int = 18_000
): String {
    val documents = fourDimDocuments(chapters)
    if (documents.isEmpty()) return "暂无相关历史召回；不得虚构已经发生的事件。"
    // The chapter title is scored together with the passage, so a query term found only in the
    // title still matches.
    val scores = fourDimBm25Scores(query, documents.map { "${it.title}\n${it.text}" })
    var used = 0
    val blocks = mutableListOf<String>()
    // The loop takes passages from the highest score down. Zero scores and passages that would
    // overflow the budget are skipped, and topK counts only passages that were accepted; the +2
    // accounts for the blank-line separator.
    for (index in documents.indices.sortedByDescending { scores[it] }) {
        if (blocks.size >= topK) break
        if (scores[index] <= 0.0) continue
        val document = documents[index]
        val block = "第${document.chapterNo}章《${document.title}》历史记录：\n${document.text}"
        if (used + block.length <= maxChars) {
            blocks.add(block)
            used += block.length + 2
        }
    }
    return blocks.joinToString("\n\n").ifBlank { "暂无相关历史召回；不得虚构已经发生的事件。" }
}

/**
 * The last `limit` chapters by number, listed oldest first.
 */
fun fourDimRecentProgress(chapters: List<FourDimChapter>, limit: Int = 8): String = chapters
    .sortedBy { it.chapterNo }.takeLast(limit).joinToString("\n") {
        "第${it.chapterNo}章《${it.title}》：${it.delta.summary.ifBlank { "记忆摘要缺失，以正文为准。" }}"
    }

fun selectFourDimOutlines(
    outlines: List<Pair<Int, String>>,
    query: String,
    currentChapter: Int,
    maxChars: Int
): String {
    if (outlines.isEmpty()) return ""
    var used = 0
    return outlines.map { outline ->
        val text = outline.second.take(3_000)
        // Outlines within two chapters of the current one get a 1.0 bonus when currentChapter is
        // positive. For example, with chapter 10 current, outline 12 gets the bonus and outline 13
        // does not.
        val relevance = fourDimLexicalScore(query, text) + if (currentChapter > 0 && abs(outline.first - currentChapter) <= 2) 1.0 else 0.0
        Triple(relevance, outline.first, text)
    }.sortedByDescending { it.first }.mapNotNull { (_, chapter, text) ->
        if (used + text.length > maxChars) null else { used += text.length; chapter to text }
    }.sortedBy { it.first }.joinToString("\n\n") { it.second }
}
