/*
 * Turns a model's raw chapter memory extraction into a validated FourDimDelta, checks that stored
 * chapter records still form an unbroken hash chain over the current chapter texts, and builds
 * timeline text and character alias data for prompts. parseFourDimCandidate checks events and
 * facts, links facts to events, and applies only facts from "current" events to the state maps.
 * fourDimValidRecords walks chapters in order and keeps records while each matches its chapter
 * signature and the parent hash that fourDimNextParent derived from the previous kept record.
 * fourDimCharacterProfiles and fourDimRequiredCharacters produce the names and alias map that
 * fourDimTimelineText uses to rank and label events.
 */
package com.fendatra.novel

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

/**
 * A linked map keeps insertion order, so iterating it yields the keys in the order written here.
 */
val memoryArchiveLabels = linkedMapOf(
    "summary" to "正文摘要",
    "characters" to "角色状态",
    "relationships" to "人物关系",
    "plot_arcs" to "剧情线",
    "foreshadowing" to "伏笔",
    "timeline" to "故事时间轴",
)

/**
 * Character field paths that take a value directly, with no object name after them.
 */
private val scalarFields = setOf(
    "basic.name", "basic.age",
    "basic.appearance", "basic.personality", "physical.life_status", "physical.fatigue",
    "psychological.motivation", "psychological.emotion", "psychological.trauma", "location.current",
)
/**
 * Two-segment prefixes that must be followed by exactly one object-name segment, such as
 * assets.items.地图.
 */
private val keyedFields = setOf(
    "physical.injuries", "physical.diseases",
    "psychological.attitudes", "assets.items", "assets.money", "assets.weapons",
)
/**
 * An object name is one or more characters other than slash, backslash or whitespace, so "左臂/右臂"
 * and "左 臂" are rejected.
 */
private val objectNamePattern = Regex("[^/\\\\\\s]+")

/**
 * Keys are looked up after fourDimEnumValue lowercases the input and strips whitespace,
 * underscores and hyphens, so "Flash-back" matches "flashback".
 */
private val narrativeModeAliases = mapOf(
    "current" to "current", "present" to "current", "现在" to "current", "当前" to "current", "顺叙" to "current", "当前推进" to "current",
    "flashback" to "flashback", "回忆" to "flashback", "倒叙" to "flashback", "插叙" to "flashback",
    "parallel" to "parallel", "并行" to "parallel", "支线" to "parallel",
    "unknown" to "unknown", "未知" to "unknown", "不明" to "unknown", "未明确" to "unknown",
)
/**
 * Uses the same normalization, so "Absolute Time" becomes "absolutetime" and resolves to absolute.
 */
private val timeKindAliases = mapOf(
    "absolute" to "absolute", "abs" to "absolute", "absolutetime" to "absolute", "绝对" to "absolute", "绝对时间" to "absolute", "具体时间" to "absolute",
    "relative" to "relative", "rel" to "relative", "relativetime" to "relative", "相对" to "relative", "相对时间" to "relative",
    "unknown" to "unknown", "未知" to "unknown", "不明" to "unknown", "未明确" to "unknown",
)

/**
 * The sets are sorted, so the text does not depend on set order. The same text is appended to the
 * error for an invalid character field.
 */
fun fourDimCharacterFieldInstructions(): String =
    "人物 field 必须使用单个完整路径，固定路径：${scalarFields.sorted().joinToString("、")}；" +
        "对象路径：${keyedFields.sorted().joinToString("、") { "$it.具体对象名" }}、abilities.具体能力名。" +
        "例如 physical.injuries.左臂、assets.items.地图。不能省略前缀或用斜杠列举。"

/**
 * For "physical.injuries.左臂", the parts are [physical, injuries, 左臂], the prefix is in keyedFields
 * and the last part matches the pattern. A bare "abilities" has one part and fails, and a trailing
 * dot leaves an empty last part that fails the pattern.
 */
private fun fourDimCharacterFieldValid(field: String): Boolean {
    if (scalarFields.contains(field)) return true
    val parts = field.split(".")
    val keyed = parts.size == 3 && keyedFields.contains(parts.take(2).joinToString("."))
    val ability = parts.size == 2 && parts[0] == "abilities"
    return (keyed || ability) && objectNamePattern.matches(parts.last())
}

/**
 * Unrecognized inputs return the fallback instead of failing.
 */
private fun fourDimEnumValue(raw: String, map: Map<String, String>, fallback: String): String {
    val key = raw.trim().lowercase().replace(Regex("[\\s_-]"), "")
    return map[key] ?: fallback
}

/**
 * Only the text from the first '{' to the last '}' is parsed, so prose or code fences around the
 * JSON are tolerated.
 */
fun parseFourDimCandidate(raw: String): FourDimDelta {
    val start = raw.indexOf('{')
    val end = raw.lastIndexOf('}')
    require(start >= 0 && end > start) { "归档必须为 JSON 对象。" }
    val obj = JsonParser.parseString(raw.substring(start, end + 1)).asJsonObject
    require(obj.get("schema_version")?.asInt == 2) { "记忆提取必须使用第二版格式。" }

    val summaryObj = obj.get("summary")?.takeIf { it.isJsonObject }?.asJsonObject
        ?: error("摘要必须包含 text 和 evidence。")
    // Only the summary's text is read, capped at 4000 characters.
    val summary = parseFourDimCandidateText(summaryObj, "text", 4000)

    val eventsJson = obj.get("events")?.takeIf { it.isJsonArray }?.asJsonArray
        ?: error("events 必须为数组。")
    val factsJson = obj.get("facts")?.takeIf { it.isJsonArray }?.asJsonArray
        ?: error("facts 必须为数组。")
    require(eventsJson.size() in 1..60) { "必须提供本章事件，最多60项。" }
    require(factsJson.size() <= 200) { "事实最多200项。" }

    // Seeding with "summary" reserves that id. Events and facts share one id namespace, so a fact
    // cannot reuse an event id.
    val ids = mutableSetOf("summary")
    val events = ArrayList<FourDimEvent>(eventsJson.size())
    for (childElement in eventsJson) {
        val childObj = childElement.asJsonObject
        val id = parseFourDimCandidateText(childObj, "id", 120)
        require(ids.add(id)) { "事件或事实 ID 重复：$id" }
        // The narrative mode and time kind must still be non-blank text, even though unrecognized
        // values fall back to "unknown".
        val mode = fourDimEnumValue(parseFourDimCandidateText(childObj, "narrative_mode"), narrativeModeAliases, "unknown")
        val timeKind = fourDimEnumValue(parseFourDimCandidateText(childObj, "time_kind"), timeKindAliases, "unknown")
        val storyTime = parseFourDimCandidateText(childObj, "story_time", 200)
        events += FourDimEvent(
            id = id,
            description = parseFourDimCandidateText(childObj, "description"),
            storyTime = if (timeKind == "unknown") "未明确" else storyTime,
            timeKind = timeKind,
            location = parseFourDimCandidateText(childObj, "location", 200),
            narrativeMode = mode,
            evidence = parseFourDimCandidateEvidence(childObj),
            changes = emptyList(),
        )
    }

    // A fact may only reference an event from this same candidate.
    val eventIds = events.map { it.id }.toSet()
    val factSignatures = mutableSetOf<List<String>>()
    val facts = ArrayList<FourDimFact>(factsJson.size())
    for (childElement in factsJson) {
        val childObj = childElement.asJsonObject
        val id = parseFourDimCandidateText(childObj, "id", 120)
        require(ids.add(id)) { "事件或事实 ID 重复：$id" }
        val category = parseFourDimCandidateText(childObj, "category", 120)
        require(category in setOf("characters", "relationships", "plot_arcs", "foreshadowing")) { "事实类别无效。" }
        val entity = parseFourDimCandidateText(childObj, "entity", 120)
        val field = parseFourDimCandidateText(childObj, "field", 120)
        // Character facts need a valid four-dimension path, while every other category uses the
        // single field "status".
        if (category == "characters") {
            if (!fourDimCharacterFieldValid(field)) {
                throw IllegalArgumentException("人物事实 $id（$entity）的 field=$field 无效。\n${fourDimCharacterFieldInstructions()}")
            }
        } else {
            require(field == "status") { "非人物事实 field 必须为 status。" }
        }
        val eventId = parseFourDimCandidateText(childObj, "event_id", 120)
        require(eventId in eventIds) { "事实必须关联本章事件。" }
        // Two facts for (characters, 甲, basic.age, e1) are rejected, but the same field under e2
        // is allowed.
        require(factSignatures.add(listOf(category, entity, field, eventId))) { "同一事件状态字段重复。" }
        facts += FourDimFact(
            id = id,
            category = category,
            entity = entity,
            field = field,
            value = parseFourDimCandidateText(childObj, "value", 1200),
            eventId = eventId,
            evidence = parseFourDimCandidateEvidence(childObj),
        )
    }

    // Each fact's event id was checked against eventIds, so every fact attaches to exactly one
    // event.
    val resolvedEvents = events.map { event ->
        event.copy(changes = facts.filter { it.eventId == event.id })
    }
    val characters = mutableMapOf<String, MutableMap<String, String>>()
    val flat = mutableMapOf<String, MutableMap<String, String>>(
        "relationships" to mutableMapOf(),
        "plot_arcs" to mutableMapOf(),
        "foreshadowing" to mutableMapOf(),
    )
    // Only events advancing the present storyline update the current state.
    for (event in resolvedEvents.filter { it.narrativeMode == "current" }) {
        // Events are processed in array order, so a later current event's value overwrites an
        // earlier one for the same entity and field.
        for (fact in event.changes) {
            if (fact.category == "characters") {
                characters.getOrPut(fact.entity) { mutableMapOf() }[fact.field] = fact.value
            } else {
                flat.getValue(fact.category)[fact.entity] = fact.value
            }
        }
    }

    // The events list and timeline keep flashback and parallel events. The candidate JSON is the
    // extracted object serialized again, without any surrounding text.
    return FourDimDelta(
        summary = summary,
        relationships = flat.getValue("relationships"),
        plotArcs = flat.getValue("plot_arcs"),
        foreshadowing = flat.getValue("foreshadowing"),
        events = events.map { it.description },
        schemaVersion = 2,
        characterFields = characters,
        timeline = resolvedEvents,
        candidateJson = obj.toString(),
    )
}

/**
 * The length limit applies before trimming, and text that is all whitespace is rejected.
 */
private fun parseFourDimCandidateText(obj: JsonObject, key: String, maxLength: Int = 2000): String {
    val value = obj.get(key)
    require(value?.isJsonPrimitive == true && value.asJsonPrimitive.isString) { "记忆字段 $key 必须为文本。" }
    val text = value.asString
    require(text.isNotBlank() && text.length <= maxLength) { "记忆字段 $key 缺失或超长。" }
    return text.trim()
}

/**
 * Missing or non-text evidence yields an empty list, and non-string array elements are dropped
 * without error.
 */
private fun parseFourDimCandidateEvidence(obj: JsonObject): List<String> {
    val value = obj.get("evidence") ?: return emptyList()
    return when {
        value.isJsonPrimitive && value.asJsonPrimitive.isString -> listOf(value.asString)
        value.isJsonArray -> value.asJsonArray.filter { it.isJsonPrimitive && it.asJsonPrimitive.isString }.map { it.asString }
        else -> emptyList()
    }
}

/**
 * The record must be version 2, hang from the expected parent hash and match the chapter's current
 * signature.
 */
fun fourDimRecordIsCurrent(record: FourDimChapter?, chapterNo: Int, title: String, content: String, parent: String): Boolean =
    record != null &&
        record.version == 2 &&
        record.parent == parent &&
        record.signature == fourDimChapterSignature(chapterNo, title, content)

/**
 * The result is the longest valid prefix. If chapter 2 of 1, 2 and 3 is edited, only record 1 is
 * returned, because record 3's parent was hashed from the old record 2.
 */
fun fourDimValidRecords(
    sources: List<FourDimSource>,
    records: List<FourDimChapter>,
    beforeOrder: Int? = null,
): List<FourDimChapter> {
    // If two records share a chapter number, the last one wins.
    val byChapter = records.associateBy { it.chapterNo }
    val out = ArrayList<FourDimChapter>()
    // The first chapter in scope must carry an empty parent.
    var parent = ""
    val scoped = sources.filter { it.content.isNotBlank() && (beforeOrder == null || it.chapterNo < beforeOrder) }
    for (source in scoped.sortedBy { it.chapterNo }) {
        val record = byChapter[source.chapterNo]
        if (!fourDimRecordIsCurrent(record, source.chapterNo, source.title, source.content, parent)) break
        // The record is non-null here because fourDimRecordIsCurrent returns true only for a
        // non-null record.
        out += record!!
        parent = fourDimNextParent(parent, record)
    }
    return out
}

/**
 * Records are compared by position and signature only, without the parent chain. They must be in
 * ascending chapter order, with one record per earlier non-blank source.
 */
fun fourDimPrefixUnchanged(sources: List<FourDimSource>, records: List<FourDimChapter>, beforeOrder: Int): Boolean {
    val prior = sources
        .filter { it.content.isNotBlank() && it.chapterNo < beforeOrder }
        .sortedBy { it.chapterNo }
    if (prior.size != records.size) return false
    return prior.indices.all { index ->
        records[index].chapterNo == prior[index].chapterNo &&
            records[index].signature == fourDimChapterSignature(prior[index].chapterNo, prior[index].title, prior[index].content)
    }
}

// Serializes JSON with object keys sorted so that equal trees always hash the same.
private fun canonicalJson(value: JsonElement): String = when {
    // Sorting the keys makes key order irrelevant, and Gson escapes each key into a quoted JSON
    // string.
    value.isJsonObject -> value.asJsonObject.entrySet()
        .sortedBy { it.key }
        .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, child) ->
            "${canonicalGson.toJson(key)}:${canonicalJson(child)}"
        }
    // Array order is kept, because it carries meaning.
    value.isJsonArray -> value.asJsonArray
        .joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(it) }
    else -> value.toString()
}

/**
 * Uses default Gson settings for escaping keys and for turning a delta into a tree.
 */
private val canonicalGson = Gson()

// Chains each chapter record to its predecessor via a SHA-256 hex digest.
fun fourDimNextParent(parent: String, record: FourDimChapter): String {
    // Hashing the parent together with this record means a change to any earlier record changes
    // every later parent.
    val raw = parent + record.signature + canonicalJson(canonicalGson.toJsonTree(record.delta))
    // The digest is rendered as 64 lowercase hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

/**
 * "unknown" and any unrecognized mode share the fallback label.
 */
fun fourDimModeLabel(mode: String): String = when (mode) {
    "current" -> "当前推进"
    "flashback" -> "回忆/倒叙"
    "parallel" -> "并行线（不覆盖当前状态）"
    else -> "时序未确定"
}

fun fourDimTimelineText(
    chapters: List<FourDimChapter>,
    query: String = "",
    requiredNames: List<String> = emptyList(),
    maxChars: Int = 8000,
    aliases: Map<String, String> = emptyMap(),
    includeEvidence: Boolean = false,
): String {
    // Positions in this list follow chapter order and then event order within a chapter, and the
    // final output is restored to that order.
    val flat = chapters
        .sortedBy { it.chapterNo }
        .flatMap { chapter -> chapter.delta.timeline.map { chapter.chapterNo to it } }
    // An event is required when one of its changes names an entity that, after alias resolution,
    // is in requiredNames.
    fun required(index: Int) = flat[index].second.changes.any { fact ->
        (aliases[fact.entity] ?: fact.entity) in requiredNames
    }
    // Required events come first, then events with a higher lexical score against the query, then
    // later events.
    val ordered = flat.indices.sortedWith(
        compareByDescending<Int> { required(it) }
            .then { left, right -> fourDimLexicalScore(query, flat[right].second.description).compareTo(fourDimLexicalScore(query, flat[left].second.description)) }
            .thenByDescending { it },
    )
    val entries = mutableListOf<Pair<Int, String>>()
    var used = 0
    for (index in ordered) {
        val (chapterNo, event) = flat[index]
        val changes = event.changes.joinToString("；") { "${aliases[it.entity] ?: it.entity}.${it.field} → ${it.value}" }
        val entry = buildString {
            append("CH$chapterNo:${event.id}｜${event.storyTime}｜${fourDimModeLabel(event.narrativeMode)}｜${event.location}\n")
            append("${event.description}\n状态变化：${changes.ifBlank { "无" }}")
            if (includeEvidence) {
                append("\n原文片段（未核验）：${event.evidence.joinToString("\n").ifBlank { "无" }}")
            }
        }
        // Each entry costs its length plus 2 for the blank-line separator. With maxChars 100 and
        // 60 used, a 45-character entry needs 107 and is skipped, but a shorter entry further down
        // can still fit.
        if (used + entry.length + 2 <= maxChars) {
            entries += index to entry
            used += entry.length + 2
        }
    }
    // Selection is by priority, but output is chronological. If nothing fits, a placeholder is
    // returned.
    return entries.sortedBy { it.first }.joinToString("\n\n") { it.second }.ifBlank { "暂无已提取故事时间轴。" }
}

fun fourDimCharacterProfiles(setting: String, cards: List<CharacterCard>): Map<String, MemoryCharacterProfile> {
    val profiles = mutableMapOf<String, MemoryCharacterProfile>()
    // The card profiles are the base. A setting block with the same name later replaces the text
    // and aliases but keeps the card's protagonist flag.
    cards.filter { it.name.isNotBlank() }.forEach { card ->
        val text = listOf(card.name, card.role, card.identity, card.personality, card.appearance, card.relationship, card.ability)
            .filter { it.isNotBlank() }.joinToString("\n")
        profiles[card.name] = MemoryCharacterProfile(
            text,
            aliases = emptyList(),
            protagonist = card.role.contains("主角") || card.role.contains("男主") || card.role.contains("女主"),
        )
    }

    var name = ""
    var aliases = emptyList<String>()
    val block = mutableListOf<String>()
    // "别名：小李、阿七。其他" yields [小李, 阿七], because text after the first 。 is cut and the rest is split
    // on 、,，;；.
    fun flush() {
        if (name.isBlank()) return
        val text = block.joinToString("\n")
        val detected = Regex("别名[：:]\\s*([^|｜\\n]+)").findAll(text)
            .flatMap { it.groupValues[1].substringBefore("。").split(Regex("[、,，;；]")) }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toList()
        profiles[name] = MemoryCharacterProfile(
            text,
            aliases = (aliases + detected).distinct(),
            protagonist = profiles[name]?.protagonist == true ||
                Regex("""(?:角色|身份|类型)[：:]\s*[^\n|｜]*(?:男主|女主|主角)""").containsMatchIn(text) ||
                text.lineSequence().firstOrNull().orEmpty().split(Regex("[|｜]")).drop(1)
                    .any { it.trim() in setOf("男主", "女主", "主角", "男主角", "女主角") },
        )
    }

    setting.lineSequence().forEach { rawLine ->
        val line = rawLine.replace(Regex("""^\s*(?:[-*#]+\s*|\d+[.、]\s*)"""), "").trim()
        val directName = Regex("^姓名[：:]\\s*(.+)$").find(line)?.groupValues?.get(1)?.trim()
        // A line containing a pipe is treated as a table row, and its first cell, if 1 to 120
        // characters, is the header. "李青（少年）/阿青｜男主" gives the header 李青 and the aliases [阿青].
        val table = line.takeIf { it.contains("|") || it.contains("｜") }?.split(Regex("[|｜]"), 2)?.first()?.takeIf { it.length in 1..120 }
        val tableParts = table?.split(Regex("[/／]"))?.map { it.trim() }.orEmpty()
        val header = directName ?: tableParts.firstOrNull()?.replace(Regex("（[^）]*）$"), "")?.trim()
        // A repeated header continues the same block instead of starting a new one.
        if (!header.isNullOrBlank() && header != name) {
            flush()
            name = header
            aliases = tableParts.drop(1)
            block.clear()
        }
        // Lines before the first header are ignored. The raw lines are kept, markers included.
        if (name.isNotBlank()) block += rawLine
    }
    // This flush writes the last block, which no later header would flush.
    flush()
    return profiles
}

fun fourDimRequiredCharacters(
    profiles: Map<String, MemoryCharacterProfile>,
    query: String,
    involved: String = "",
    knownNames: List<String> = emptyList(),
): Pair<List<String>, Map<String, String>> {
    val aliasMap = mutableMapOf<String, String>()
    val conflicts = mutableSetOf<String>()
    // A name or alias claimed by two different profiles becomes a conflict, since the map's value
    // would be ambiguous.
    profiles.forEach { (name, profile) ->
        (listOf(name) + profile.aliases).forEach { alias ->
            if (aliasMap.containsKey(alias) && aliasMap[alias] != name) conflicts += alias
            aliasMap[alias] = name
        }
    }
    // A query that mentions an ambiguous alias fails rather than guessing which character it
    // means.
    conflicts.forEach { alias ->
        require(!query.contains(alias)) { "本章使用了对应多个人物的别名，请先明确人物姓名。" }
    }
    conflicts.forEach(aliasMap::remove)

    // Protagonists are always required and come first.
    val out = profiles.filterValues { it.protagonist }.keys.toMutableList()
    (profiles.keys + knownNames).filter { query.contains(it) }.mapTo(out) { aliasMap[it] ?: it }
    // Any alias found in the query adds its canonical name.
    aliasMap.filterKeys(query::contains).values.forEach(out::add)
    // Involved names are split on list separators and resolved through aliases, and unknown names
    // are kept as given.
    Regex("[、,，;；/|\\n｜]").split(involved).map { it.trim() }
        .filter { it.isNotBlank() && it.length <= 120 }
        .mapTo(out) { aliasMap[it] ?: it }
    // Duplicates are removed with the first occurrence kept. The alias map is returned for
    // labeling the timeline.
    return out.distinct() to aliasMap
}
