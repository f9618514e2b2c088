/*
 * Declares the database name and version, the table and key names, and the SQLite schema for app
 * state, a key-value store, novels, volumes, chapters, outlines, characters, inspirations, AI
 * messages, per-novel memories and chunked text. createSchema builds every table and the novel_id
 * indexes with IF NOT EXISTS, so running it again leaves existing tables and their rows untouched.
 * tableExists looks a table up by name in sqlite_master.
 */
package com.fendatra.novel

import android.database.sqlite.SQLiteDatabase

private const val TAG = "HoroLocalDatabase"

internal const val DATABASE_NAME = "horo_writer_local.db"

internal const val DATABASE_VERSION = 2

internal const val TABLE_APP_STATE = "app_state"

private const val TABLE_APP_KV = "app_kv"

private const val TABLE_NOVELS = "novels"

private const val TABLE_VOLUMES = "volumes"

private const val TABLE_CHAPTERS = "chapters"

private const val TABLE_OUTLINES = "outlines"

private const val TABLE_CHARACTERS = "characters"

private const val TABLE_INSPIRATIONS = "inspirations"

private const val TABLE_AI_MESSAGES = "ai_messages"

private const val TABLE_FOUR_DIM = "four_dim_memories"

private const val TABLE_TEXT_CHUNKS = "text_chunks"

private const val TABLE_LEGACY_APP_STATE = "legacy_app_state"

private const val TEXT_CHUNK_CHARS = 100_000

private const val KEY_PROFILE = "profile"

private const val KEY_LICENSE = "license"

private const val KEY_THEME_MODE = "theme_mode"

private const val KEY_SELECTED_BOOKSTORE_ID = "selected_bookstore_id"

private const val KEY_SELECTED_NOVEL_ID = "selected_novel_id"

private const val KEY_SELECTED_CHAPTER_ID = "selected_chapter_id"

private const val KEY_AI_CONFIG = "ai_config"

private const val KEY_STORY_PLAN = "story_plan"

internal val DEFAULT_PROFILE = PersistedUserProfile(false, true, "", "", "free", 0, 0, 0, 0, 0, 16)

/**
 * Returns true when sqlite_master has at least one table row with exactly this name; the name is
 * bound as a query argument, and use closes the cursor even on the early return.
 */
internal fun SQLiteDatabase.tableExists(table: String): Boolean {
    rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { cursor ->
        return cursor.moveToFirst()
    }
}

internal fun SQLiteDatabase.createSchema() {
    // CHECK (id = 1) limits this table to a single row, so a second insert with any other id
    // fails.
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_APP_STATE (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            updated_at INTEGER NOT NULL
        )
        """.trimIndent()
    )
    // The key is the primary key, so each key holds at most one value, and a value can never be
    // null.
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_APP_KV (
            key TEXT PRIMARY KEY,
            value TEXT NOT NULL
        )
        """.trimIndent()
    )
    // Here updated_at and created_at are TEXT, while app_state keeps updated_at as an INTEGER, so
    // time values must match each table's column type.
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_NOVELS (
            id TEXT PRIMARY KEY,
            title TEXT NOT NULL,
            cover TEXT NOT NULL,
            genre TEXT NOT NULL,
            summary TEXT NOT NULL,
            worldview TEXT NOT NULL,
            planned_chapters INTEGER NOT NULL,
            status TEXT NOT NULL,
            total_words INTEGER NOT NULL,
            updated_at TEXT NOT NULL,
            created_at TEXT NOT NULL,
            author TEXT NOT NULL,
            tags TEXT NOT NULL,
            sort_index INTEGER NOT NULL
        )
        """.trimIndent()
    )
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_VOLUMES (
            id TEXT PRIMARY KEY,
            novel_id TEXT NOT NULL,
            title TEXT NOT NULL,
            sort_index INTEGER NOT NULL
        )
        """.trimIndent()
    )
    // actual_summary is the only nullable column; each chapter row records both novel_id and
    // volume_id, along with sort_index and order_value.
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_CHAPTERS (
            id TEXT PRIMARY KEY,
            novel_id TEXT NOT NULL,
            volume_id TEXT NOT NULL,
            title TEXT NOT NULL,
            word_count INTEGER NOT NULL,
            status TEXT NOT NULL,
            updated_at TEXT NOT NULL,
            sort_index INTEGER NOT NULL,
            order_value INTEGER NOT NULL,
            actual_summary TEXT,
            content TEXT NOT NULL
        )
        """.trimIndent()
    )
    // novel_id is nullable here, as it is for characters, so an outline row may belong to no
    // novel.
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_OUTLINES (
            id TEXT PRIMARY KEY,
            novel_id TEXT,
            type TEXT NOT NULL,
            title TEXT NOT NULL,
            tags TEXT NOT NULL,
            updated_at TEXT NOT NULL,
            sort_index INTEGER NOT NULL,
            content TEXT NOT NULL
        )
        """.trimIndent()
    )
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_CHARACTERS (
            id TEXT PRIMARY KEY,
            novel_id TEXT,
            sort_index INTEGER NOT NULL,
            json TEXT NOT NULL
        )
        """.trimIndent()
    )
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_INSPIRATIONS (
            id TEXT PRIMARY KEY,
            sort_index INTEGER NOT NULL,
            json TEXT NOT NULL
        )
        """.trimIndent()
    )
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_AI_MESSAGES (
            id TEXT PRIMARY KEY,
            sort_index INTEGER NOT NULL,
            json TEXT NOT NULL
        )
        """.trimIndent()
    )
    // novel_id is the primary key, so each novel has at most one memory row.
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_FOUR_DIM (
            novel_id TEXT PRIMARY KEY,
            json TEXT NOT NULL
        )
        """.trimIndent()
    )
    // The composite key allows one row per owner_key and position, so a long text split into
    // pieces can be read back in order by position.
    execSQL(
        """
        CREATE TABLE IF NOT EXISTS $TABLE_TEXT_CHUNKS (
            owner_key TEXT NOT NULL,
            position INTEGER NOT NULL,
            content TEXT NOT NULL,
            PRIMARY KEY (owner_key, position)
        )
        """.trimIndent()
    )
    // These indexes speed lookups by novel_id; chapters have no index on volume_id.
    execSQL("CREATE INDEX IF NOT EXISTS idx_chapters_novel ON $TABLE_CHAPTERS (novel_id)")
    execSQL("CREATE INDEX IF NOT EXISTS idx_volumes_novel ON $TABLE_VOLUMES (novel_id)")
    execSQL("CREATE INDEX IF NOT EXISTS idx_outlines_novel ON $TABLE_OUTLINES (novel_id)")
    execSQL("CREATE INDEX IF NOT EXISTS idx_characters_novel ON $TABLE_CHARACTERS (novel_id)")
}
