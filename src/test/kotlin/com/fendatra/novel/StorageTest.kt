/*
 * Verifies the SQLite persistence behind AppViewModel. Data is written through one view model and
 * flushed with flushPersistedStateNow, then read through a second view model that readyViewModel
 * builds over the same Application and loads before returning. Each view model is constructed
 * directly, not through ViewModelProvider.
 */
package com.fendatra.novel

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test
    fun novelWrittenThroughViewModelIsReadBackFromSqlite() {
        val first = readyViewModel()
        val novel = first.addNewNovel("雾港旧事", "悬疑", "港口小城的连环失踪案。", "民国港口", CoverPreset.entries.first(), 3, "")
        val chapter = novel.volumes.first().chapters.first()
        // Nine characters repeated 12000 times gives 108,000 characters of content for the first
        // chapter.
        first.updateChapterContent(novel.id, chapter.id, chapter.title, "雾气从码头漫上来。".repeat(12000))
        first.flushPersistedStateNow()

        val second = readyViewModel()
        val loaded = second.novels.single { it.id == novel.id }
        assertEquals("雾港旧事", loaded.title)
        // The chapter count passed to addNewNovel was 3, so three chapters must come back across
        // all volumes.
        assertEquals(3, loaded.volumes.flatMap { it.chapters }.size)
        // Long text goes through the chunk table and comes back whole.
        assertEquals("雾气从码头漫上来。".repeat(12000), loaded.volumes.first().chapters.first().content)
    }

    @Test
    fun cardsAndSnippetsAddedInFrontReloadInTheirListOrder() {
        val first = readyViewModel()
        // Each pass flushes on its own, so the two cards reach storage in separate writes. Because
        // new cards are added in front, b ends up ahead of a.
        listOf("a", "b").forEach { key ->
            first.addCharacter(CharacterCard("char-$key", name = key, role = "", identity = "", personality = "", appearance = "", relationship = "", quote = "", avatarColor = Color.Red))
            first.addInspiration(InspirationSnippet("insp-$key", key, "", "", emptyList(), ""))
            first.flushPersistedStateNow()
        }

        val second = readyViewModel()
        // Sample cards belong to no stored novel and are not stored.
        assertEquals(listOf("char-b", "char-a"), second.characters.map { it.id })
        // Inspirations are compared against the first view model's in-memory order, whatever it
        // holds besides the two added ones.
        assertEquals(first.inspirations.map { it.id }, second.inspirations.map { it.id })
    }

    @Test
    fun storedStateThatFailsToApplyIsNotOverwritten() {
        val first = readyViewModel()
        val novel = first.addNewNovel("雾港旧事", "悬疑", "港口小城的连环失踪案。", "民国港口", CoverPreset.entries.first(), 3, "")
        first.flushPersistedStateNow()
        // A separate helper opens the same database, so rows can be inserted behind the view
        // model's back.
        val db = HoroLocalDatabaseHelper(ApplicationProvider.getApplicationContext<Application>()).writableDatabase
        // A card row with no name parses, then fails when it is turned into a CharacterCard.
        db.execSQL("INSERT INTO characters (id, sort_index, json) VALUES ('bad', 99, '{\"id\":\"bad\"}')")

        // This view model meets the bad row while loading, and flushing it must not replace what
        // is stored.
        readyViewModel().flushPersistedStateNow()
        db.execSQL("DELETE FROM characters WHERE id = 'bad'")
        // With the bad row removed, a fresh load still finds the novel saved before the bad row
        // was added.
        assertTrue(readyViewModel().novels.any { it.id == novel.id })
    }
}
