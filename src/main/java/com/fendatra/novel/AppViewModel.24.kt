package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private suspend fun ensureFourDimArchiveForWriting(novelId: String, chapterOrder: Int) {
        if (aiConfig.memoryMode != "四维记忆") return
        val vols = novels.firstOrNull { it.id == novelId }
            ?.volumes
            ?.flatMap { it.chapters }
            ?.filter { it.content.isNotBlank() && it.order < chapterOrder }
            ?.sortedBy { it.order }
            ?: emptyList()
        if (vols.isEmpty()) return
        val archived = validFourDimChapters(novelId, beforeOrder = chapterOrder).toMutableList()
        // Replays the parent chain from the empty string over the stored records, so the next
        // record links to the last stored one.
        var parentHash = archived.fold("") { parent, chapter ->
            fourDimNextParent(parent, chapter)
        }
        // The stored archive covers a prefix of the written chapters; archive the remainder in order.
        vols.drop(archived.size).forEach { chapter ->
            coroutineContext.ensureActive()
            // A null record stops the backfill here, so no later chapter is archived after a gap
            // in the chain.
            val record = archiveFourDimChapter(
                novelId = novelId,
                chapterNo = chapter.order,
                title = chapterDisplayTitle(chapter),
                content = chapter.content,
                storedPrefix = archived,
                parentHash = parentHash
            ) ?: return
            // The appended record becomes part of the stored prefix, and its hash becomes the
            // parent for the following chapter.
            archived += record
            parentHash = fourDimNextParent(parentHash, record)
        }
    }

    suspend fun archiveFourDimChapterIfEnabled(
        novelId: String,
        chapterId: String
    ): Boolean = withContext(Dispatchers.Default) {
        if (aiConfig.memoryMode != "四维记忆") return@withContext false
        val chapter = novels.firstOrNull { it.id == novelId }
            ?.volumes
            ?.flatMap { it.chapters }
            ?.firstOrNull { it.id == chapterId }
            ?: return@withContext false
        // Earlier written chapters are archived first, so this chapter's record follows a complete
        // prefix.
        ensureFourDimArchiveForWriting(novelId, chapter.order)
        val archived = archiveFourDimChapter(
            novelId = novelId,
            chapterNo = chapter.order,
            title = chapterDisplayTitle(chapter),
            content = chapter.content
        )
        // True only when a record was produced.
        archived != null
    }

}
