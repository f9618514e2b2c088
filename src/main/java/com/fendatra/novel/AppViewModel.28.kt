package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    fun deleteChapter(novelId: String, chapterId: String) {
        // The total is recomputed from the original volumes with the same filter. lastUpdated
        // changes even when no chapter matched.
        novels = novels.map { novel ->
            if (novel.id != novelId) novel else novel.copy(volumes = novel.volumes.map { volume -> volume.copy(chapters = volume.chapters.filterNot { it.id == chapterId }) }, totalWords = novel.volumes.sumOf { volume -> volume.chapters.filterNot { it.id == chapterId }.sumOf { it.wordCount } }, lastUpdated = "刚刚")
        }
        profile = profile.copy(totalWords = totalNovelWords())
        persistAsync()
    }

    fun updateChapterContent(novelId: String, chapterId: String, title: String, content: String, actualSummary: String? = null) {
        val targetNovel = novels.firstOrNull { it.id == novelId } ?: return
        // The chapter is looked up across all volumes. An unknown novel or chapter returns without
        // touching saveStatus.
        val targetChapter = targetNovel.volumes.flatMap { it.chapters }.firstOrNull { it.id == chapterId } ?: return
        // A null summary keeps the existing one, so callers cannot clear it by passing null.
        val finalActualSummary = actualSummary ?: targetChapter.actualSummary

        // An unchanged save is a no-op apart from the status, so no delta is registered and
        // nothing is persisted.
        if (targetChapter.title == title && targetChapter.content == content && targetChapter.actualSummary == finalActualSummary) {
            saveStatus = "已保存"
            return
        }

        saveStatus = "保存中..."
        // Delta is the new character count minus the stored wordCount, and may be negative: 1200
        // stored, 1350 characters saved gives 150.
        val wordDelta = content.length - targetChapter.wordCount

        // 立即更新本地状态
        novels = novels.map { n ->
            if (n.id != novelId) n else {
                // The novel total is rebuilt from every chapter rather than adjusted by the delta,
                // so an earlier wrong total is corrected here.
                var newTotal = 0
                val updatedVolumes = n.volumes.map { v ->
                    if (v.chapters.none { it.id == chapterId }) {
                        newTotal += v.chapters.sumOf { it.wordCount }
                        v
                    } else {
                        val updatedChapters = v.chapters.map { c ->
                            if (c.id == chapterId) {
                                c.copy(
                                    title = title,
                                    content = content,
                                    wordCount = content.length,
                                    lastUpdated = "刚刚",
                                    actualSummary = finalActualSummary
                                )
                            } else c
                        }
                        newTotal += updatedChapters.sumOf { it.wordCount }
                        v.copy(chapters = updatedChapters)
                    }
                }
                n.copy(volumes = updatedVolumes, totalWords = newTotal, lastUpdated = "刚刚")
            }
        }

        // 注册写作 Delta 用于统计
        registerWritingDelta(wordDelta)

        // 触发异步持久化
        persistAsync()

        // 更新保存状态，给用户视觉反馈
        viewModelScope.launch {
            // The status flips after a fixed 500 ms. This does not wait for persistAsync.
            kotlinx.coroutines.delay(500)
            saveStatus = "已保存"
        }
    }

    fun addCharacter(card: CharacterCard) {
        // New items go first, so lists stay newest-first.
        characters = listOf(card) + characters
        persistAsync()
    }

    fun updateCharacter(card: CharacterCard) {
        characters = characters.map { if (it.id == card.id) card else it }
        persistAsync()
    }

    fun deleteCharacter(id: String) {
        characters = characters.filterNot { it.id == id }
        persistAsync()
    }

    fun addOutline(outline: OutlineMaterial) {
        outlines = listOf(outline) + outlines
        persistAsync()
    }

    fun updateOutline(outline: OutlineMaterial) {
        val current = outlines.find { it.id == outline.id } ?: return
        // 检查内容是否真的变了
        if (current.title == outline.title && current.content == outline.content && current.tags == outline.tags) {
            return
        }
        outlines = outlines.map { if (it.id == outline.id) outline.copy(lastUpdated = "今天") else it }
        persistAsync()
    }

    fun deleteOutline(id: String) {
        outlines = outlines.filterNot { it.id == id }
        persistAsync()
    }

    fun addInspiration(snippet: InspirationSnippet) {
        inspirations = listOf(snippet) + inspirations
        persistAsync()
    }

    fun updateInspiration(snippet: InspirationSnippet) {
        inspirations = inspirations.map { if (it.id == snippet.id) snippet else it }
        persistAsync()
    }

    fun deleteInspiration(id: String) {
        inspirations = inspirations.filterNot { it.id == id }
        persistAsync()
    }

    fun updateNovelSummary(novelId: String, summary: String) {
        novels = novels.map { novel ->
            if (novel.id == novelId) {
                novel.copy(summary = summary, lastUpdated = "今天")
            } else {
                novel
            }
        }
        persistAsync()
    }

    fun updateNovelWorldview(novelId: String, worldview: String) {
        novels = novels.map { novel ->
            if (novel.id == novelId) {
                novel.copy(worldview = worldview, lastUpdated = "今天")
            } else {
                novel
            }
        }
        persistAsync()
    }

    fun novelSettingContent(novelId: String, type: String): String {
        // Takes the first matching outline. Returns an empty string when none matches.
        return outlines.firstOrNull { it.novelId == novelId && it.type == type }?.content.orEmpty()
    }

}
