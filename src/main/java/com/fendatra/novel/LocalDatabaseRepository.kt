/*
 * Stores one PersistedAppState across SQLite tables (app_kv for single settings, one table per
 * entity list, and an app_state marker row) and rebuilds it on load. Any text longer than the
 * chunk size is split into text_chunks rows, keyed by an owner string that each reader rebuilds to
 * find it again. Saving compares the new state with the last state loaded or saved and writes only
 * rows that changed, all in one transaction. An older single-JSON table, legacy_app_state, is
 * migrated during loadAppState; while that table still exists, loads return null and saves do
 * nothing. Both public calls hold one lock, and a save diffs correctly only after a load has set
 * the baseline.
 */
package com.fendatra.novel

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class LocalDatabaseRepository(context: Context) {
    /**
     * The helper gets the application context, so the repository does not keep the Context it was
     * given.
     */
    private val helper = HoroLocalDatabaseHelper(context.applicationContext)
    private val gson = Gson()
    /**
     * Both public methods synchronize on this, so a load and a save never interleave and lastSaved
     * changes only under the lock.
     */
    private val lock = Any()

    /**
     * This is the diff baseline passed as `previous` to writeState. When it is null, every row in
     * the next state is written and no stored row is deleted for being absent.
     */
    @Volatile
    private var lastSaved: PersistedAppState? = null

    /**
     * Set on each loadAppState. While it is true, saveAppState returns at once so the legacy data
     * is never overwritten before it has been migrated.
     */
    @Volatile
    var legacyMigrationPending: Boolean = false
        private set

    /**
     * Returns null in two cases: legacy data is still waiting, or no committed save exists.
     * Otherwise it returns the state rebuilt from the tables, which also becomes the new diff
     * baseline.
     */
    fun loadAppState(): PersistedAppState? = synchronized(lock) {
        val db = helper.writableDatabase
        // A thrown migration error is only logged. Its transaction never reached
        // setTransactionSuccessful, so the DROP is rolled back and the legacy table survives for
        // the next launch.
        runCatching { migrateLegacyIfNeeded(db) }
            .onFailure { Log.e("HoroLocalDatabase", "旧版本数据迁移失败，已保留 legacy_app_state", it) }
        // The table's presence after the attempt is what decides. A successful migration dropped
        // it, so this becomes false.
        legacyMigrationPending = db.tableExists("legacy_app_state")
        if (legacyMigrationPending) {
            Log.w("HoroLocalDatabase", "旧版数据仍待迁移，本次启动跳过加载且不写库")
            lastSaved = null
            null
        } else {
            // The app_state row is written last inside writeState's transaction, so it exists only
            // once a full write has been committed.
            if (!db.hasSavedState()) {
                lastSaved = null
                null
            } else {
                // After a fresh migration this rereads the tables and replaces the lastSaved set
                // by the migration with the state as actually stored.
                val state = db.readState()
                lastSaved = state
                state
            }
        }
    }

    /**
     * If writeState throws, endTransaction rolls back and the exception leaves before lastSaved is
     * updated. The next save then still diffs against what the database really holds.
     */
    fun saveAppState(state: PersistedAppState) = synchronized(lock) {
        if (legacyMigrationPending) {
            Log.w("HoroLocalDatabase", "旧版数据尚未迁移成功，暂缓写库以保护原数据")
            return@synchronized
        }
        val db = helper.writableDatabase
        // The baseline is captured before the transaction so the whole write compares against one
        // snapshot.
        val previous = lastSaved
        db.beginTransaction()
        try {
            db.writeState(state, previous)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The baseline moves forward only after a committed write.
        lastSaved = state
    }

    /**
     * An empty table, an unreadable row or unparsable JSON each return without changes, which
     * keeps legacy_app_state for another attempt. A null previous makes writeState insert every
     * row.
     */
    private fun migrateLegacyIfNeeded(db: SQLiteDatabase) {
        if (!db.tableExists("legacy_app_state")) return
        val json = db.readLegacyJson()
        if (json.isNullOrEmpty()) {
            Log.w("HoroLocalDatabase", "旧版数据为空或读取失败，保留 legacy_app_state 待下次重试")
            return
        }
        val legacyState = runCatching {
            gson.fromJson(json, PersistedAppState::class.java)
        }.getOrNull()

        if (legacyState == null) {
            Log.w("HoroLocalDatabase", "旧版数据解析失败，保留 legacy_app_state 待下次重试")
            return
        }

        db.beginTransaction()
        try {
            db.writeState(legacyState, null)
            // The DROP is in the same transaction as the new rows, so the legacy table disappears
            // only if the migrated data commits with it.
            db.execSQL("DROP TABLE IF EXISTS legacy_app_state")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        lastSaved = legacyState
        Log.i("HoroLocalDatabase", "旧版整库 JSON 已迁移为分表存储")
    }

    /**
     * Returns null when there is no row with id 1 or a slice cannot be read, and "" when the
     * length is zero or NULL (NULL reads back as 0).
     */
    private fun SQLiteDatabase.readLegacyJson(): String? {
        // SQLite's length() and substr() count characters, that is code points, not UTF-16 units.
        // The loop below therefore advances by code points.
        val totalLength = rawQuery("SELECT length(json) FROM legacy_app_state WHERE id = 1", null).use { cursor ->
            if (!cursor.moveToFirst()) return null
            cursor.getLong(0)
        }
        // The capacity is only a starting size. Text with surrogate pairs needs more UTF-16 units,
        // and the builder grows as needed.
        if (totalLength <= 0L) return ""

        // The legacy JSON is read back in slices of 100000 characters.
        val builder = StringBuilder(totalLength.toInt())
        // Counts code points already copied, on the same scale as totalLength.
        var imported = 0L
        // Reading the text in windows keeps each cursor row far smaller than the whole JSON.
        val windowSize = 100_000L
        while (imported < totalLength) {
            // substr is 1-based. For a total of 250000 the starts are 1, 100001 and 200001, and
            // the last slice holds 50000 characters, after which imported equals totalLength.
            val start = imported + 1L
            rawQuery(
                "SELECT substr(json, $start, $windowSize) FROM legacy_app_state WHERE id = 1",
                null
            ).use { windowCursor ->
                if (!windowCursor.moveToFirst()) return null
                // A NULL slice is treated as a failed read, and the caller keeps the legacy table.
                val chunk = windowCursor.getString(0) ?: return null
                // An empty slice means nothing is left past start, so the text gathered so far is
                // returned instead of looping forever.
                if (chunk.isEmpty()) {
                    return builder.toString()
                }
                builder.append(chunk)
                // An emoji outside the basic plane is 2 in chunk.length but 1 here, matching how
                // SQLite counted it in substr.
                imported += chunk.codePointCount(0, chunk.length).toLong()
            }
        }
        return builder.toString()
    }

    /**
     * Only checks whether the marker row exists. Its updated_at value is never read.
     */
    private fun SQLiteDatabase.hasSavedState(): Boolean {
        return rawQuery("SELECT 1 FROM app_state WHERE id = 1 LIMIT 1", null).use {
            it.moveToFirst()
        }
    }

    /**
     * Text chunks and key-values are each loaded once and shared by every reader. A missing key or
     * unparsable JSON falls back to the listed default: LIGHT, "", DEFAULT_PROFILE, a new config
     * or license cache, or null for the story plan.
     */
    private fun SQLiteDatabase.readState(): PersistedAppState {
        val chunks = readTextChunks()
        val keyValues = readKeyValues()
        return PersistedAppState(
            themeMode = keyValues.keyValue(chunks, "theme_mode") ?: "LIGHT",
            selectedNovelId = keyValues.keyValue(chunks, "selected_novel_id").orEmpty(),
            selectedChapterId = keyValues.keyValue(chunks, "selected_chapter_id").orEmpty(),
            selectedBookstoreId = keyValues.keyValue(chunks, "selected_bookstore_id").orEmpty(),
            novels = readNovels(chunks),
            characters = readCharacters(chunks),
            outlines = readOutlines(chunks),
            inspirations = readInspirations(chunks),
            profile = keyValues.keyValue(chunks, "profile")?.parseJson(PersistedUserProfile::class.java) ?: DEFAULT_PROFILE,
            aiMessages = readAiMessages(chunks),
            storyPlan = keyValues.keyValue(chunks, "story_plan")?.parseJson(StoryPlanDraft::class.java),
            aiConfig = keyValues.keyValue(chunks, "ai_config")?.parseJson(PersistedAIConfig::class.java) ?: PersistedAIConfig(),
            license = keyValues.keyValue(chunks, "license")?.parseJson(PersistedLicenseCache::class.java) ?: PersistedLicenseCache(),
            fourDimMemories = readFourDimMemories(chunks)
        )
    }

    /**
     * The query sorts by owner then position, so appending in cursor order rebuilds each text in
     * the order inlineText split it. Chunks 0, 1 and 2 of one chapter come back joined as one
     * string.
     */
    private fun SQLiteDatabase.readTextChunks(): Map<String, String> {
        val builders = HashMap<String, StringBuilder>()
        query(
            "text_chunks",
            arrayOf("owner_key", "content"),
            null,
            null,
            null,
            null,
            "owner_key ASC, position ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Appended content is read without a null check, so a NULL chunk appends the text
                // "null".
                builders.getOrPut(cursor.getString(0)) { StringBuilder() }.append(cursor.getString(1))
            }
        }
        return builders.mapValues { it.value.toString() }
    }

    /**
     * Holds raw stored values. An empty value is resolved later through keyValue against the text
     * chunks.
     */
    private fun SQLiteDatabase.readKeyValues(): Map<String, String> {
        val values = HashMap<String, String>()
        query("app_kv", arrayOf("key", "value"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                values[cursor.getString(0)] = cursor.getString(1)
            }
        }
        return values
    }

    // An empty inline value means the text was stored in text_chunks under "kv:<key>".
    private fun Map<String, String>.keyValue(chunks: Map<String, String>, key: String): String? {
        // A missing key gives null so the caller's default applies. A value stored as "" with no
        // chunks (a really empty text) reads back as "".
        val inline = this[key] ?: return null
        return if (inline.isEmpty()) chunks["kv:$key"] ?: "" else inline
    }

    /**
     * Same rule as keyValue for a column value, where a NULL column counts as empty and is looked
     * up in the chunks.
     */
    private fun String?.orText(chunks: Map<String, String>, ownerKey: String): String {
        val inline = this.orEmpty()
        return if (inline.isEmpty()) chunks[ownerKey] ?: "" else inline
    }

    /**
     * Built in three passes: chapters grouped by volume_id, then volumes grouped by novel_id with
     * their chapters attached, then novel rows with their volumes. Chapters whose volume has no
     * row, and volumes whose novel has no row, are not returned.
     */
    private fun SQLiteDatabase.readNovels(chunks: Map<String, String>): List<PersistedNovel> {
        val chaptersByVolume = HashMap<String, MutableList<PersistedChapter>>()
        // sort_index is the position inside a volume. Chapters of different volumes of one novel
        // interleave in this order, but each volume's group keeps its own ascending order.
        query("chapters", null, null, null, null, null, "novel_id ASC, sort_index ASC").use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow("id")
            val volumeCol = cursor.getColumnIndexOrThrow("volume_id")
            val titleCol = cursor.getColumnIndexOrThrow("title")
            val wordCol = cursor.getColumnIndexOrThrow("word_count")
            val statusCol = cursor.getColumnIndexOrThrow("status")
            val updatedCol = cursor.getColumnIndexOrThrow("updated_at")
            val orderCol = cursor.getColumnIndexOrThrow("order_value")
            val summaryCol = cursor.getColumnIndexOrThrow("actual_summary")
            val contentCol = cursor.getColumnIndexOrThrow("content")
            while (cursor.moveToNext()) {
                val chapterId = cursor.getString(idCol)
                chaptersByVolume.getOrPut(cursor.getString(volumeCol)) { mutableListOf() }.add(
                    PersistedChapter(
                        id = chapterId,
                        title = cursor.getString(titleCol),
                        content = cursor.getString(contentCol).orText(chunks, "chapter:$chapterId:content"),
                        wordCount = cursor.getInt(wordCol),
                        status = cursor.getString(statusCol),
                        updatedAt = cursor.getString(updatedCol),
                        order = cursor.getInt(orderCol),
                        actualSummary = cursor.getString(summaryCol)
                    )
                )
            }
        }
        // Volume order within a novel follows sort_index, which writeVolumes sets to the list
        // position.
        val volumesByNovel = HashMap<String, MutableList<PersistedVolume>>()
        query("volumes", null, null, null, null, null, "novel_id ASC, sort_index ASC").use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow("id")
            val novelCol = cursor.getColumnIndexOrThrow("novel_id")
            val titleCol = cursor.getColumnIndexOrThrow("title")
            while (cursor.moveToNext()) {
                val volumeId = cursor.getString(idCol)
                volumesByNovel.getOrPut(cursor.getString(novelCol)) { mutableListOf() }.add(
                    PersistedVolume(
                        id = volumeId,
                        title = cursor.getString(titleCol),
                        chapters = chaptersByVolume[volumeId].orEmpty()
                    )
                )
            }
        }
        // Novels come back in the list order they were saved in, because sort_index is their list
        // index.
        return buildList {
            query("novels", null, null, null, null, null, "sort_index ASC").use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow("id")
                val titleCol = cursor.getColumnIndexOrThrow("title")
                val coverCol = cursor.getColumnIndexOrThrow("cover")
                val genreCol = cursor.getColumnIndexOrThrow("genre")
                val summaryCol = cursor.getColumnIndexOrThrow("summary")
                val worldCol = cursor.getColumnIndexOrThrow("worldview")
                val plannedCol = cursor.getColumnIndexOrThrow("planned_chapters")
                val statusCol = cursor.getColumnIndexOrThrow("status")
                val totalWordsCol = cursor.getColumnIndexOrThrow("total_words")
                val updatedCol = cursor.getColumnIndexOrThrow("updated_at")
                val createdCol = cursor.getColumnIndexOrThrow("created_at")
                val authorCol = cursor.getColumnIndexOrThrow("author")
                val tagsCol = cursor.getColumnIndexOrThrow("tags")
                while (cursor.moveToNext()) {
                    val id = cursor.getString(idCol)
                    add(
                        PersistedNovel(
                            id = id,
                            title = cursor.getString(titleCol),
                            cover = cursor.getString(coverCol),
                            genre = cursor.getString(genreCol),
                            summary = cursor.getString(summaryCol).orText(chunks, "novel:$id:summary"),
                            worldview = cursor.getString(worldCol).orText(chunks, "novel:$id:worldview"),
                            plannedChapters = cursor.getInt(plannedCol),
                            status = cursor.getString(statusCol),
                            totalWords = cursor.getInt(totalWordsCol),
                            updatedAt = cursor.getString(updatedCol),
                            createdAt = cursor.getString(createdCol),
                            author = cursor.getString(authorCol),
                            tags = cursor.getString(tagsCol).parseStringList(),
                            volumes = volumesByNovel[id].orEmpty()
                        )
                    )
                }
            }
        }
    }

    /**
     * Outlines are one flat list in saved order. novel_id may be NULL for outlines that belong to
     * no novel.
     */
    private fun SQLiteDatabase.readOutlines(chunks: Map<String, String>): List<PersistedOutlineMaterial> {
        return buildList {
            query("outlines", null, null, null, null, null, "sort_index ASC").use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow("id")
                val novelCol = cursor.getColumnIndexOrThrow("novel_id")
                val typeCol = cursor.getColumnIndexOrThrow("type")
                val titleCol = cursor.getColumnIndexOrThrow("title")
                val tagsCol = cursor.getColumnIndexOrThrow("tags")
                val updatedCol = cursor.getColumnIndexOrThrow("updated_at")
                val contentCol = cursor.getColumnIndexOrThrow("content")
                while (cursor.moveToNext()) {
                    val id = cursor.getString(idCol)
                    add(
                        PersistedOutlineMaterial(
                            id = id,
                            novelId = cursor.getString(novelCol),
                            type = cursor.getString(typeCol),
                            title = cursor.getString(titleCol),
                            content = cursor.getString(contentCol).orText(chunks, "outline:$id:content"),
                            tags = cursor.getString(tagsCol).parseStringList(),
                            updatedAt = cursor.getString(updatedCol)
                        )
                    )
                }
            }
        }
    }

    /**
     * Character cards are stored whole as JSON, with long JSON moved into chunks under
     * "character:<id>".
     */
    private fun SQLiteDatabase.readCharacters(chunks: Map<String, String>): List<PersistedCharacterCard> {
        return readJsonRows("characters", chunks, "character:", PersistedCharacterCard::class.java)
    }

    private fun SQLiteDatabase.readInspirations(chunks: Map<String, String>): List<PersistedInspirationSnippet> {
        return readJsonRows("inspirations", chunks, "inspiration:", PersistedInspirationSnippet::class.java)
    }

    private fun SQLiteDatabase.readAiMessages(chunks: Map<String, String>): List<PersistedAIChatMessage> {
        return readJsonRows("ai_messages", chunks, "message:", PersistedAIChatMessage::class.java)
    }

    /**
     * Shared by the JSON-column tables. Each row's JSON is resolved through the chunks under
     * prefix plus id, and rows whose JSON is blank or fails to parse are skipped.
     */
    private fun <T> SQLiteDatabase.readJsonRows(
        table: String,
        chunks: Map<String, String>,
        ownerPrefix: String,
        type: Class<T>
    ): List<T> {
        return buildList {
            query(table, arrayOf("id", "json"), null, null, null, null, "sort_index ASC").use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    cursor.getString(1)
                        .orText(chunks, "$ownerPrefix$id")
                        .parseJson(type)
                        ?.let { add(it) }
                }
            }
        }
    }

    /**
     * Keyed by novel id with no defined order, and rows that fail to parse are left out.
     */
    private fun SQLiteDatabase.readFourDimMemories(chunks: Map<String, String>): Map<String, FourDimMemory> {
        val result = HashMap<String, FourDimMemory>()
        query("four_dim_memories", arrayOf("novel_id", "json"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val novelId = cursor.getString(0)
                cursor.getString(1)
                    .orText(chunks, "fourdim:$novelId")
                    .parseJson(FourDimMemory::class.java)
                    ?.let { result[novelId] = it }
            }
        }
        return result
    }

    /**
     * Blank input and any Gson exception both yield null, so callers treat corrupt data like
     * missing data.
     */
    private fun <T> String?.parseJson(type: Class<T>): T? {
        if (isNullOrBlank()) return null
        return runCatching { gson.fromJson(this, type) }.getOrNull()
    }

    /**
     * Tags are stored as a JSON array. Blank, corrupt or JSON-null tags become an empty list.
     */
    private fun String?.parseStringList(): List<String> {
        if (isNullOrBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<String>?>(this, object : TypeToken<List<String>>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    /**
     * Both callers run this inside a transaction, so a failure part-way leaves earlier tables
     * unchanged. Removed novels are cascade-deleted in writeNovels before their volumes and
     * chapters are diffed.
     */
    private fun SQLiteDatabase.writeState(state: PersistedAppState, previous: PersistedAppState?) {
        writeKeyValues(state, previous)
        writeNovels(state, previous)
        writeVolumes(state, previous)
        writeChapters(state, previous)
        writeOutlines(state, previous)
        writeCharacters(state, previous)
        writeInspirations(state, previous)
        writeAiMessages(state, previous)
        writeFourDimMemories(state, previous)

        // The marker row is replaced on every save, so updated_at holds the time of the last
        // committed write.
        insertWithOnConflict(
            "app_state",
            null,
            ContentValues().apply {
                put("id", 1)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Each setting is rewritten only when it differs by equals from the previous one. With no
     * previous state, all eight are written.
     */
    private fun SQLiteDatabase.writeKeyValues(state: PersistedAppState, previous: PersistedAppState?) {
        writeKeyValue("theme_mode", state.themeMode, previous?.themeMode)
        writeKeyValue("selected_novel_id", state.selectedNovelId, previous?.selectedNovelId)
        writeKeyValue("selected_chapter_id", state.selectedChapterId, previous?.selectedChapterId)
        writeKeyValue("selected_bookstore_id", state.selectedBookstoreId, previous?.selectedBookstoreId)
        writeJsonKeyValue("profile", state.profile, previous?.profile)
        writeJsonKeyValue("ai_config", state.aiConfig, previous?.aiConfig)
        writeJsonKeyValue("license", state.license, previous?.license)
        writeJsonKeyValue("story_plan", state.storyPlan, previous?.storyPlan)
    }

    /**
     * A null previous never equals a non-null value, so the key is written.
     */
    private fun SQLiteDatabase.writeKeyValue(key: String, value: String, previous: String?) {
        if (value == previous) return
        writeKeyValue(key, value)
    }

    /**
     * A null story plan is stored as Gson's "null" text, which parseJson reads back as null.
     */
    private fun <T> SQLiteDatabase.writeJsonKeyValue(key: String, value: T, previous: T?) {
        if (value == previous) return
        writeKeyValue(key, gson.toJson(value))
    }

    /**
     * CONFLICT_REPLACE makes this an upsert on key. A long value goes to chunks under "kv:<key>",
     * matching keyValue on the read side.
     */
    private fun SQLiteDatabase.writeKeyValue(key: String, value: String) {
        insertWithOnConflict(
            "app_kv",
            null,
            ContentValues().apply {
                put("key", key)
                put("value", inlineText("kv:$key", value))
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * NovelMeta holds summary, worldview and the list index, so an edit to either text or a move
     * in the list rewrites the row. Edits limited to volumes or chapters do not rewrite it.
     */
    private fun SQLiteDatabase.writeNovels(state: PersistedAppState, previous: PersistedAppState?) {
        val current = state.novels.orEmpty().novelsMeta()
        val old = previous?.novels.orEmpty().novelsMeta()
        (old.keys - current.keys).forEach { deleteNovelCascade(it) }
        current.forEach { (novelId, meta) ->
            if (old[novelId] == meta) return@forEach
            // With duplicate ids, the map holds the last novel's meta but this takes its texts
            // from the first match.
            val source = state.novels.orEmpty().firstOrNull { it.id == novelId } ?: return@forEach
            insertWithOnConflict(
                "novels",
                null,
                ContentValues().apply {
                    put("id", novelId)
                    put("title", meta.title)
                    put("cover", meta.cover)
                    put("genre", meta.genre)
                    put("summary", inlineText("novel:$novelId:summary", source.summary))
                    put("worldview", inlineText("novel:$novelId:worldview", source.worldview))
                    put("planned_chapters", meta.plannedChapters)
                    put("status", meta.status)
                    put("total_words", meta.totalWords)
                    put("updated_at", meta.updatedAt)
                    put("created_at", meta.createdAt)
                    put("author", meta.author)
                    put("tags", gson.toJson(meta.tags))
                    put("sort_index", meta.sortIndex)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Diffed per novel as a whole list. Any change in the volume ids, titles or order deletes all
     * of that novel's volume rows and inserts them again with fresh sort_index values.
     */
    private fun SQLiteDatabase.writeVolumes(state: PersistedAppState, previous: PersistedAppState?) {
        val current = state.novels.orEmpty().volumesMeta()
        val old = previous?.novels.orEmpty().volumesMeta()
        current.forEach { (novelId, rows) ->
            if (old[novelId] == rows) return@forEach
            delete("volumes", "novel_id = ?", arrayOf(novelId))
            rows.forEach {
                insertWithOnConflict(
                    "volumes",
                    null,
                    ContentValues().apply {
                        put("id", it.id)
                        put("novel_id", it.novelId)
                        put("title", it.title)
                        put("sort_index", it.sortIndex)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }
        (old.keys - current.keys).forEach { delete("volumes", "novel_id = ?", arrayOf(it)) }
    }

    /**
     * Chapters are keyed by id across all novels. Moving a chapter to another volume changes
     * volumeId and sortIndex, so it is rewritten in place.
     */
    private fun SQLiteDatabase.writeChapters(state: PersistedAppState, previous: PersistedAppState?) {
        val current = state.novels.orEmpty().chaptersOf()
        val old = previous?.novels.orEmpty().chaptersOf()
        (old.keys - current.keys).forEach { chapterId ->
            delete("chapters", "id = ?", arrayOf(chapterId))
            // A removed chapter's long content would otherwise stay in text_chunks, because chunks
            // have no link to the row.
            deleteChunks("chapter:$chapterId:content")
        }
        current.forEach { (chapterId, row) ->
            if (old[chapterId] == row) return@forEach
            insertWithOnConflict(
                "chapters",
                null,
                ContentValues().apply {
                    put("id", chapterId)
                    put("novel_id", row.novelId)
                    put("volume_id", row.volumeId)
                    put("title", row.title)
                    put("word_count", row.wordCount)
                    put("status", row.status)
                    put("updated_at", row.updatedAt)
                    put("sort_index", row.sortIndex)
                    put("order_value", row.order)
                    if (row.actualSummary == null) putNull("actual_summary") else put("actual_summary", row.actualSummary)
                    put("content", inlineText("chapter:$chapterId:content", row.content))
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Outlines that name a novel absent from the new state are not written. sort_index is the
     * position in the full list before that filter, so gaps can occur but the order is kept.
     */
    private fun SQLiteDatabase.writeOutlines(state: PersistedAppState, previous: PersistedAppState?) {
        val validNovelIds = state.novels.orEmpty().map { it.id }.toHashSet()
        val current = state.outlines.orEmpty()
            .mapIndexed { index, material -> OutlineRecord(material, index) }
            .filter { it.material.novelId == null || it.material.novelId in validNovelIds }
        // An OutlineRecord pairs an outline with its index, so the equality check at the skip also
        // catches reordering.
        val old = previous?.outlines.orEmpty().mapIndexed { index, material -> OutlineRecord(material, index) }
            .associateBy { it.material.id }
        val currentById = current.associateBy { it.material.id }
        (old.keys - currentById.keys).forEach { id ->
            delete("outlines", "id = ?", arrayOf(id))
            deleteChunks("outline:$id:content")
        }
        current.forEach { record ->
            val material = record.material
            // Rewritten only when the content or the position differs from the previous record
            // with the same id.
            if (old[material.id] == record) return@forEach
            insertWithOnConflict(
                "outlines",
                null,
                ContentValues().apply {
                    put("id", material.id)
                    if (material.novelId == null) putNull("novel_id") else put("novel_id", material.novelId)
                    put("type", material.type)
                    put("title", material.title)
                    put("tags", gson.toJson(material.tags))
                    put("updated_at", material.updatedAt)
                    put("sort_index", record.sortIndex)
                    put("content", inlineText("outline:${material.id}:content", material.content))
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Cards tied to novels absent from the new state are not written. sort_index is the position
     * in that filtered list.
     */
    private fun SQLiteDatabase.writeCharacters(state: PersistedAppState, previous: PersistedAppState?) {
        val current = state.storedCharacters()
        val old = previous?.characters.orEmpty().associateBy { it.id }
        // The order the stored rows were written in. A card that moved is rewritten so its
        // sort_index follows.
        val oldOrder = previous?.storedCharacters().orEmpty().map { it.id }
        val currentById = current.associateBy { it.id }
        (old.keys - currentById.keys).forEach { id ->
            delete("characters", "id = ?", arrayOf(id))
            deleteChunks("character:$id")
        }
        current.forEachIndexed { index, card ->
            if (old[card.id] == card && oldOrder.getOrNull(index) == card.id) return@forEachIndexed
            insertWithOnConflict(
                "characters",
                null,
                ContentValues().apply {
                    put("id", card.id)
                    if (card.novelId == null) putNull("novel_id") else put("novel_id", card.novelId)
                    put("sort_index", index)
                    put("json", inlineText("character:${card.id}", gson.toJson(card)))
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Keeps cards with no novel or whose novel is still in the state, the same rule writeOutlines
     * and writeFourDimMemories apply.
     */
    private fun PersistedAppState.storedCharacters(): List<PersistedCharacterCard> {
        val validNovelIds = novels.orEmpty().map { it.id }.toHashSet()
        return characters.orEmpty().filter { it.novelId == null || it.novelId in validNovelIds }
    }

    /**
     * No novel filter applies here. Every snippet is written, and a change of content or position
     * rewrites it.
     */
    private fun SQLiteDatabase.writeInspirations(state: PersistedAppState, previous: PersistedAppState?) {
        val current = state.inspirations.orEmpty()
        val old = previous?.inspirations.orEmpty().associateBy { it.id }
        val oldOrder = previous?.inspirations.orEmpty().map { it.id }
        val currentById = current.associateBy { it.id }
        (old.keys - currentById.keys).forEach { id ->
            delete("inspirations", "id = ?", arrayOf(id))
            deleteChunks("inspiration:$id")
        }
        current.forEachIndexed { index, row ->
            // A snippet that moved is rewritten so its sort_index follows.
            if (old[row.id] == row && oldOrder.getOrNull(index) == row.id) return@forEachIndexed
            insertWithOnConflict(
                "inspirations",
                null,
                ContentValues().apply {
                    put("id", row.id)
                    put("sort_index", index)
                    put("json", inlineText("inspiration:${row.id}", gson.toJson(row)))
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * The skip compares content only, and sort_index is written whenever a message row itself is
     * written.
     */
    private fun SQLiteDatabase.writeAiMessages(state: PersistedAppState, previous: PersistedAppState?) {
        val current = state.aiMessages.orEmpty()
        val old = previous?.aiMessages.orEmpty().associateBy { it.id }
        val currentById = current.associateBy { it.id }
        (old.keys - currentById.keys).forEach { id ->
            delete("ai_messages", "id = ?", arrayOf(id))
            deleteChunks("message:$id")
        }
        current.forEachIndexed { index, row ->
            if (old[row.id] == row) return@forEachIndexed
            insertWithOnConflict(
                "ai_messages",
                null,
                ContentValues().apply {
                    put("id", row.id)
                    put("sort_index", index)
                    put("json", inlineText("message:${row.id}", gson.toJson(row)))
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Memories for novels no longer in the state are not written. Keys that were in the previous
     * state but not here are deleted with their chunks.
     */
    private fun SQLiteDatabase.writeFourDimMemories(state: PersistedAppState, previous: PersistedAppState?) {
        val validNovelIds = state.novels.orEmpty().map { it.id }.toHashSet()
        val current = state.fourDimMemories.orEmpty().filterKeys { it in validNovelIds }
        val old = previous?.fourDimMemories.orEmpty()
        (old.keys - current.keys).forEach { novelId ->
            delete("four_dim_memories", "novel_id = ?", arrayOf(novelId))
            deleteChunks("fourdim:$novelId")
        }
        current.forEach { (novelId, value) ->
            if (old[novelId] == value) return@forEach
            insertWithOnConflict(
                "four_dim_memories",
                null,
                ContentValues().apply {
                    put("novel_id", novelId)
                    put("json", inlineText("fourdim:$novelId", gson.toJson(value)))
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * A LinkedHashMap keeps list order. With duplicate ids the later novel wins, and sortIndex is
     * its position in the list.
     */
    private fun List<PersistedNovel>?.novelsMeta(): Map<String, NovelMeta> {
        val result = LinkedHashMap<String, NovelMeta>()
        orEmpty().forEachIndexed { index, novel ->
            result[novel.id] = NovelMeta(
                id = novel.id,
                title = novel.title,
                cover = novel.cover,
                genre = novel.genre,
                summary = novel.summary,
                worldview = novel.worldview,
                plannedChapters = novel.plannedChapters,
                status = novel.status,
                totalWords = novel.totalWords,
                updatedAt = novel.updatedAt,
                createdAt = novel.createdAt,
                author = novel.author,
                tags = novel.tags,
                sortIndex = index
            )
        }
        return result
    }

    /**
     * Each novel maps to its volume list, with sortIndex as the position inside that novel.
     */
    private fun List<PersistedNovel>?.volumesMeta(): Map<String, List<VolumeMeta>> {
        val result = LinkedHashMap<String, List<VolumeMeta>>()
        orEmpty().forEach { novel ->
            result[novel.id] = novel.volumes.orEmpty().mapIndexed { index, volume ->
                VolumeMeta(volume.id, novel.id, volume.title, index)
            }
        }
        return result
    }

    /**
     * Flattens every chapter into one map by id, with sortIndex as the position inside its volume.
     * A repeated chapter id keeps only the last one seen.
     */
    private fun List<PersistedNovel>?.chaptersOf(): Map<String, ChapterRecord> {
        val result = LinkedHashMap<String, ChapterRecord>()
        orEmpty().forEach { novel ->
            novel.volumes.orEmpty().forEach { volume ->
                volume.chapters.orEmpty().forEachIndexed { index, chapter ->
                    result[chapter.id] = ChapterRecord(
                        id = chapter.id,
                        novelId = novel.id,
                        volumeId = volume.id,
                        title = chapter.title,
                        content = chapter.content,
                        wordCount = chapter.wordCount,
                        status = chapter.status,
                        updatedAt = chapter.updatedAt,
                        sortIndex = index,
                        order = chapter.order,
                        actualSummary = chapter.actualSummary
                    )
                }
            }
        }
        return result
    }

    /**
     * The chunk deletes come first because their subqueries look up ids in chapters, outlines and
     * characters, and those rows are deleted afterwards. Inspirations and messages have no novel
     * link and are left alone.
     */
    private fun SQLiteDatabase.deleteNovelCascade(novelId: String) {
        execSQL(
            "DELETE FROM text_chunks WHERE owner_key IN (SELECT 'chapter:' || id || ':content' FROM chapters WHERE novel_id = ?)",
            arrayOf(novelId)
        )
        execSQL(
            "DELETE FROM text_chunks WHERE owner_key IN (SELECT 'outline:' || id || ':content' FROM outlines WHERE novel_id = ?)",
            arrayOf(novelId)
        )
        execSQL(
            "DELETE FROM text_chunks WHERE owner_key IN (SELECT 'character:' || id FROM characters WHERE novel_id = ?)",
            arrayOf(novelId)
        )
        // These owner keys are built from the novel id alone, so they need no lookup.
        deleteChunks("novel:$novelId:summary")
        deleteChunks("novel:$novelId:worldview")
        deleteChunks("fourdim:$novelId")
        delete("novels", "id = ?", arrayOf(novelId))
        delete("volumes", "novel_id = ?", arrayOf(novelId))
        delete("chapters", "novel_id = ?", arrayOf(novelId))
        delete("outlines", "novel_id = ?", arrayOf(novelId))
        delete("characters", "novel_id = ?", arrayOf(novelId))
        delete("four_dim_memories", "novel_id = ?", arrayOf(novelId))
    }

    // Texts longer than the chunk size are moved into text_chunks and stored inline as "".
    private fun SQLiteDatabase.inlineText(ownerKey: String, text: String): String {
        // Any old chunks are cleared first, so text that became shorter, or fits inline now,
        // leaves no stale pieces.
        deleteChunks(ownerKey)
        // The limit counts UTF-16 units of String.length. A 250000-unit text is stored as chunks
        // 0, 1 and 2 of 100000, 100000 and 50000 units, and the column gets "".
        if (text.length <= SQLITE_TEXT_CHUNK_SIZE) return text
        var position = 0
        var chunkIndex = 0
        while (position < text.length) {
            val endExclusive = minOf(text.length, position + SQLITE_TEXT_CHUNK_SIZE)
            // insertOrThrow raises on failure, and the surrounding save or migration transaction
            // then rolls back.
            insertOrThrow(
                "text_chunks",
                null,
                ContentValues().apply {
                    put("owner_key", ownerKey)
                    put("position", chunkIndex)
                    put("content", text.substring(position, endExclusive))
                }
            )
            position = endExclusive
            chunkIndex++
        }
        return ""
    }

    /**
     * Removes every piece stored under one owner key, which is a no-op when there are none.
     */
    private fun SQLiteDatabase.deleteChunks(ownerKey: String) {
        delete("text_chunks", "owner_key = ?", arrayOf(ownerKey))
    }

    private companion object {
        /**
         * Shared by write and read: inline text up to this many UTF-16 units, and chunks of at
         * most this size.
         */
        private const val SQLITE_TEXT_CHUNK_SIZE = 100_000
    }
}
