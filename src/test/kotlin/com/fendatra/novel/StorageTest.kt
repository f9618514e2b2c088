package com.fendatra.novel

import org.junit.Assert.assertEquals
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
        first.updateChapterContent(novel.id, chapter.id, chapter.title, "雾气从码头漫上来。".repeat(12000))
        first.flushPersistedStateNow()

        val second = readyViewModel()
        val loaded = second.novels.single { it.id == novel.id }
        assertEquals("雾港旧事", loaded.title)
        assertEquals(3, loaded.volumes.flatMap { it.chapters }.size)
        // Long text goes through the chunk table and comes back whole.
        assertEquals("雾气从码头漫上来。".repeat(12000), loaded.volumes.first().chapters.first().content)
    }
}
