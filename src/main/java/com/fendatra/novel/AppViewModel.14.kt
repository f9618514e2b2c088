package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Fields come from the JSON payload first, then from the requested values, then from fixed
     * default text. Only the payload strings are trimmed; requested values are used as given.
     */
    private fun parseStoryBibleDraft(
        payload: JSONObject,
        title: String,
        genre: String,
        requestedSummary: String,
        requestedWorldview: String,
        requestedCharacterProfile: String
    ): StoryBibleDraft {
        val settingsText = formatSettingsFromJson(payload.optJSONArray("settings"))
        val summary = payload.optString("story_summary").trim().ifBlank {
            requestedSummary.ifBlank {
                "\u300a" + title.trim() +
                    "\u300b\u8bb2\u8ff0\u4e3b\u89d2\u5728 " + genre +
                    " \u4e16\u754c\u91cc\u88ab\u5377\u5165\u5c42\u5c42\u5347\u7ea7\u7684\u5371\u673a\uff0c\u4ece\u88ab\u52a8\u6c42\u751f\u8d70\u5411\u4e3b\u52a8\u7834\u5c40\uff0c\u5e76\u5728\u6301\u7eed\u53cd\u8f6c\u4e2d\u903c\u8fd1\u771f\u6b63\u7684\u5e55\u540e\u771f\u76f8\u3002"
            }
        }
        // The character default here lists three entries, while the default in
        // parseStoryBibleDraftFromText lists one, so the two paths can yield different profiles
        // for the same empty input.
        val characterProfile = formatCharacterProfileFromJson(payload.optJSONArray("characters")).ifBlank {
            requestedCharacterProfile.ifBlank {
                "1. \u4e3b\u89d2\uff1a\u6797\u781a\n\u8eab\u4efd/\u80cc\u666f\uff1a\u8868\u9762\u666e\u901a\u4eba\uff0c\u5b9e\u5219\u4e0e\u6838\u5fc3\u5f02\u53d8\u6709\u76f4\u63a5\u5173\u8054\u3002\n" +
                    "\u6027\u683c\uff1a\u51b7\u9759\u514b\u5236\u3001\u6267\u884c\u529b\u6781\u5f3a\uff0c\u8d8a\u5230\u7edd\u5883\u8d8a\u6e05\u9192\u3002\n" +
                    "\u76ee\u6807\uff1a\u67e5\u6e05\u771f\u76f8\u5e76\u53cd\u5411\u7834\u5c40\u3002\n\n" +
                    "2. \u6838\u5fc3\u914d\u89d2\uff1a\u6c88\u662d\n\u8eab\u4efd/\u80cc\u666f\uff1a\u638c\u63e1\u5173\u952e\u60c5\u62a5\u7684\u8c03\u67e5\u8005\u3002\n" +
                    "\u6027\u683c\uff1a\u7406\u6027\u5f3a\u786c\uff0c\u91cd\u627f\u8bfa\u3002\n" +
                    "\u76ee\u6807\uff1a\u4e0e\u4e3b\u89d2\u7ed3\u6210\u5371\u9669\u540c\u76df\uff0c\u903c\u51fa\u5e55\u540e\u9ed1\u624b\u3002\n\n" +
                    "3. \u6838\u5fc3\u53cd\u6d3e\uff1a\u88f4\u70ec\n\u8eab\u4efd/\u80cc\u666f\uff1a\u6697\u4e2d\u5e03\u5c40\u5168\u5c40\u7684\u64cd\u76d8\u8005\u3002\n" +
                    "\u6027\u683c\uff1a\u8010\u5fc3\u3001\u72e0\u5389\u3001\u64c5\u957f\u64cd\u63a7\u4eba\u5fc3\u3002\n" +
                    "\u76ee\u6807\uff1a\u501f\u4e3b\u89d2\u5b8c\u6210\u66f4\u5927\u7684\u8ba1\u5212\u3002"
            }
        }
        // There is no fixed default, so worldBuilding can stay blank. The combined worldview below
        // is what always ends up non-blank.
        val worldBuilding = payload.optString("world_building").trim().ifBlank { requestedWorldview }
        val worldview = buildWorldviewText(
            worldBuilding = worldBuilding,
            settingsText = settingsText
        ).ifBlank {
            genre +
                " \u4e16\u754c\u8868\u9762\u79e9\u5e8f\u7a33\u5b9a\uff0c\u6697\u5730\u91cc\u8fd0\u884c\u7740\u4e00\u5957\u53ea\u5bf9\u5c11\u6570\u4eba\u5f00\u653e\u7684\u9690\u79d8\u89c4\u5219\u3002"
        }
        val storyMainline = payload.optString("story_mainline").trim()
        val endingPlan = payload.optString("ending_plan").trim()
        val characterArcs = payload.optString("character_arcs").trim()
        val coreForeshadowing = payload.optString("core_foreshadowing").trim()
        val extraNotes = payload.optString("extra_notes").trim()
        return StoryBibleDraft(
            summary = summary,
            storyMainline = storyMainline,
            endingPlan = endingPlan,
            characterArcs = characterArcs,
            worldBuilding = worldBuilding,
            coreForeshadowing = coreForeshadowing,
            extraNotes = extraNotes,
            characterProfile = characterProfile,
            worldview = worldview,
            memory = buildMemoryFromBible(
                summary = summary,
                storyMainline = storyMainline,
                characterArcs = characterArcs,
                worldBuilding = worldview,
                coreForeshadowing = coreForeshadowing,
                extraNotes = extraNotes
            )
        )
    }

    /**
     * This is the plain-text counterpart of parseStoryBibleDraft. It has the same fallback order:
     * section content, then requested value, then fixed default text.
     */
    private fun parseStoryBibleDraftFromText(
        text: String,
        title: String,
        genre: String,
        requestedSummary: String,
        requestedWorldview: String,
        requestedCharacterProfile: String
    ): StoryBibleDraft {
        val summary = sectionContent(text, "故事简介").ifBlank {
            requestedSummary.ifBlank {
                "\u300a" + title.trim() +
                    "\u300b\u8bb2\u8ff0\u4e3b\u89d2\u5728 " + genre +
                    " \u4e16\u754c\u91cc\u88ab\u5377\u5165\u5c42\u5c42\u5347\u7ea7\u7684\u5371\u673a\uff0c\u4ece\u88ab\u52a8\u6c42\u751f\u8d70\u5411\u4e3b\u52a8\u7834\u5c40\uff0c\u5e76\u5728\u6301\u7eed\u53cd\u8f6c\u4e2d\u903c\u8fd1\u771f\u6b63\u7684\u5e55\u540e\u771f\u76f8\u3002"
            }
        }
        val characterProfile = sectionContent(text, "角色设定").ifBlank {
            requestedCharacterProfile.ifBlank {
                "1. \u4e3b\u89d2\uff1a\u6797\u781a\n\u8eab\u4efd/\u80cc\u666f\uff1a\u8868\u9762\u666e\u901a\u4eba\uff0c\u5b9e\u5219\u4e0e\u6838\u5fc3\u5f02\u53d8\u6709\u76f4\u63a5\u5173\u8054\u3002\n" +
                    "\u6027\u683c\uff1a\u51b7\u9759\u514b\u5236\u3001\u6267\u884c\u529b\u6781\u5f3a\uff0c\u8d8a\u5230\u7edd\u5883\u8d8a\u6e05\u9192\u3002\n" +
                    "\u76ee\u6807\uff1a\u67e5\u6e05\u771f\u76f8\u5e76\u53cd\u5411\u7834\u5c40\u3002"
            }
        }
        val worldview = sectionContent(text, "世界观").ifBlank {
            requestedWorldview.ifBlank {
                genre +
                    " \u4e16\u754c\u8868\u9762\u79e9\u5e8f\u7a33\u5b9a\uff0c\u6697\u5730\u91cc\u8fd0\u884c\u7740\u4e00\u5957\u53ea\u5bf9\u5c11\u6570\u4eba\u5f00\u653e\u7684\u9690\u79d8\u89c4\u5219\u3002"
            }
        }
        val outline = sectionContent(text, "总纲")
        val storyMainline = sectionContentWithTitles(
            outline,
            title = "主线推进",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        val endingPlan = sectionContentWithTitles(
            outline,
            title = "终局方向",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        val characterArcs = sectionContentWithTitles(
            outline,
            title = "人物弧线",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        // This falls back to worldview, which itself ends in a non-blank default, so worldBuilding
        // is never blank on this path.
        val worldBuilding = sectionContentWithTitles(
            outline,
            title = "世界搭建",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        ).ifBlank { worldview }
        val coreForeshadowing = sectionContentWithTitles(
            outline,
            title = "核心伏笔",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        // The style section is preferred over the notes section. Only these two lookups include
        // 文风设定 in their title list.
        val extraNotes = sectionContentWithTitles(
            outline,
            title = "文风设定",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "文风设定", "补充备注")
        ).ifBlank {
            sectionContentWithTitles(
                outline,
                title = "补充备注",
                allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "文风设定", "补充备注")
            )
        }
        // An explicit memory section in the text wins. Otherwise memory is derived from the parsed
        // outline fields.
        val memory = sectionContent(text, "长期记忆").ifBlank {
            buildMemoryFromBible(
                summary = summary,
                storyMainline = storyMainline,
                characterArcs = characterArcs,
                worldBuilding = worldBuilding,
                coreForeshadowing = coreForeshadowing,
                extraNotes = extraNotes
            )
        }
        return StoryBibleDraft(
            summary = summary,
            storyMainline = storyMainline,
            endingPlan = endingPlan,
            characterArcs = characterArcs,
            worldBuilding = worldBuilding,
            coreForeshadowing = coreForeshadowing,
            extraNotes = extraNotes,
            characterProfile = characterProfile,
            worldview = worldview,
            memory = memory
        )
    }

    private fun parseStructuredChapterOutlines(
        payload: JSONObject,
        chapterCount: Int,
        defaultTargetWords: Int
    ): List<StructuredChapterOutline> {
        val array = payload.optJSONArray("outline_chapters") ?: return emptyList()
        // Sorted by chapter number; the first outline for each chapter number wins.
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // A missing chapter_no falls back to the array position, counting skipped null entries
            // too. Zero or negative values become 1 and can collide with chapter 1. For example,
            // with chapterCount 3 and chapter_no values 2, 0, 2, 5: 5 is dropped, 0 becomes 1, and
            // sorting gives 1, 2, 2. The stable sort plus distinctBy keeps the earlier chapter-2
            // item. Gaps are not filled, so the list may be shorter than chapterCount.
            val chapterNo = item.optInt("chapter_no", index + 1).coerceAtLeast(1)
            // If chapterCount is zero or negative, every item is dropped, because chapterNo is at
            // least 1.
            if (chapterNo > chapterCount) return@mapNotNull null
            StructuredChapterOutline(
                chapterNo = chapterNo,
                title = normalizeChapterTitle(item.optString("title").trim(), chapterNo),
                summary = item.optString("summary").trim(),
                detailOutline = item.optString("detail_outline").trim(),
                endingHook = item.optString("ending_hook").trim(),
                keyConflict = item.optString("key_conflict").trim(),
                charactersInvolved = item.optString("characters_involved").trim(),
                targetWords = item.optInt("target_words", defaultTargetWords).takeIf { it > 0 } ?: defaultTargetWords
            )
        }.sortedBy { it.chapterNo }.distinctBy { it.chapterNo }.take(chapterCount)
    }

    private fun parseStructuredChapterOutlinesFromText(
        text: String,
        chapterCount: Int,
        defaultTargetWords: Int
    ): List<StructuredChapterOutline> {
        val blocks = splitChapterOutlineBlocks(text)
        return blocks.mapIndexedNotNull { index, block ->
            val order = index + 1
            // The number is taken from a 第 N 章 marker in the block title. When there is no marker,
            // or the digits overflow Int so toIntOrNull gives null, the block's position is used
            // instead.
            val chapterNo = Regex("""第\s*(\d+)\s*章""").find(extractChapterTitle(block))
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?.coerceAtLeast(1)
                ?: order
            if (chapterNo > chapterCount) return@mapIndexedNotNull null
            StructuredChapterOutline(
                chapterNo = chapterNo,
                title = normalizeChapterTitle(extractChapterTitle(block), chapterNo),
                summary = extractChapterSummary(block),
                detailOutline = extractChapterDetailOutline(block),
                endingHook = extractChapterEndingHook(block),
                keyConflict = extractChapterBlockField(block, "核心冲突"),
                charactersInvolved = extractChapterBlockField(block, "涉及角色"),
                targetWords = extractChapterTargetWords(block, defaultTargetWords)
            )
        }
            .sortedBy { it.chapterNo }
            .distinctBy { it.chapterNo }
            .take(chapterCount)
    }

    /**
     * chapterNo always comes from fallbackChapter. Title, summary, conflict and characters fall
     * back when blank.
     */
    private fun parseStructuredChapterDetailFromText(
        text: String,
        fallbackChapter: StructuredChapterOutline
    ): StructuredChapterOutline {
        val title = extractChapterTitle(text).ifBlank { fallbackChapter.title }
        return fallbackChapter.copy(
            title = normalizeChapterTitle(title, fallbackChapter.chapterNo),
            summary = extractChapterSummary(text).ifBlank { fallbackChapter.summary },
            detailOutline = extractChapterDetailOutline(text),
            endingHook = extractChapterEndingHook(text),
            keyConflict = extractChapterBlockField(text, "核心冲突").ifBlank { fallbackChapter.keyConflict },
            charactersInvolved = extractChapterBlockField(text, "涉及角色").ifBlank { fallbackChapter.charactersInvolved },
            targetWords = extractChapterTargetWords(text, fallbackChapter.targetWords)
        )
    }

    /**
     * A blank detail or hook only fails when the matching flag asks for it.
     */
    private fun validateGeneratedOutline(
        chapter: StructuredChapterOutline,
        requireDetail: Boolean,
        requireHook: Boolean
    ) {
        val missingDetail = requireDetail && chapter.detailOutline.isBlank()
        val missingHook = requireHook && chapter.endingHook.isBlank()
        if (missingDetail || missingHook) {
            // The failure is shown before throwing, so the user sees the message even if the
            // caller swallows the exception. Callers must still catch the exception.
            showAIFailure(
                "\u539f\u56e0\uff1a\u6a21\u578b\u672a\u8fd4\u56de\u6240\u9700\u7684\u7ec6\u7eb2\u6216\u7ae0\u8282\u94a9\u5b50\u3002\n\u89e3\u51b3\u529e\u6cd5\uff1a\u8bf7\u91cd\u65b0\u751f\u6210\uff0c\u82e5\u6301\u7eed\u51fa\u73b0\uff0c\u8bf7\u68c0\u67e5\u6a21\u578b\u548c\u63d0\u793a\u8bcd\u8bbe\u7f6e\u3002"
            )
            throw IllegalStateException(
                "\u539f\u56e0\uff1a\u6a21\u578b\u672a\u8fd4\u56de\u6240\u9700\u7684\u7ec6\u7eb2\u6216\u7ae0\u8282\u94a9\u5b50\u3002\n\u89e3\u51b3\u529e\u6cd5\uff1a\u8bf7\u91cd\u65b0\u751f\u6210\uff0c\u82e5\u6301\u7eed\u51fa\u73b0\uff0c\u8bf7\u68c0\u67e5\u6a21\u578b\u548c\u63d0\u793a\u8bcd\u8bbe\u7f6e\u3002"
            )
        }
    }

}
