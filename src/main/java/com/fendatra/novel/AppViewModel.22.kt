package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(
    application: Application
) : AndroidViewModel(application) {
    private fun fallbackStoryPlan(
        title: String,
        genre: String,
        summary: String,
        worldview: String,
        plannedChapters: Int,
        targetWordsPerChapter: Int,
        characterProfile: String
    ): String {
        val fallbackSummary = summary.ifBlank {
            "《${title.trim()}》讲述主角在 $genre 世界里被卷入一场不断升级的危机，从被动求生走向主动破局，并在每一次反转中逐步接近真正的幕后真相。"
        }
        val fallbackCharacterProfile = characterProfile.ifBlank {
            """1. 主角：林砚
身份：表面普通人，实则与核心异变有直接关联。
性格：冷静克制、执行力极强、越到绝境越清醒。
外貌：黑发清瘦，眼神锋利，常年带着没睡醒般的倦意。
关系：与女主既试探又互相利用；与反派存在旧案牵连。
金句：如果命运非要逼我下场，那我就顺手把棋盘掀了。

2. 核心配角：沈昭
身份：掌握关键情报的调查者。
性格：理性强硬，表面冷淡，实则极重承诺。
外貌：长发束起，气质凌厉，讲话从不绕弯。
关系：与主角结成危险同盟。

3. 核心反派：裴烬
身份：幕后布局者。
性格：耐心、狠厉、极擅操控人心。
外貌：总是衣冠整洁，笑意温和却令人发寒。
关系：不断利用主角成长完成更大的计划。"""
        }
        val fallbackWorldview = worldview.ifBlank {
            "$genre 世界表面秩序稳定，暗地里存在一套只对少数人开放的隐秘规则。每一次异象、资源争夺与势力碰撞，都会把主角进一步拖进更高层的博弈。"
        }
        // Uses the same 【】 markers that sectionContent looks for, so this text parses back through
        // parseStoryPlan.
        return """
            【故事简介】
            $fallbackSummary

            【角色设定】
            $fallbackCharacterProfile

            【世界观】
            $fallbackWorldview

            【总纲】
            开局：主角因一次异常事件被迫入局，表层危机迅速失控。
            发展：随着调查深入，主角发现自己与世界核心秘密早已绑定，盟友与敌人的边界不断模糊。
            中段爆点：主角完成第一次强势反杀，掀开更大阴谋的一角。
            后段升级：旧账回收、关系翻转、核心势力正面开战。
            收束方向：围绕主角的真正身份与世界规则源头完成总揭晓，并为长期连载留出更高层战场。

            【章节细纲】
            ${(1..plannedChapters).joinToString("\n\n") { index ->
                """
            第${index}章 ${fallbackChapterTitle(index)}
            - 本章摘要：主角在本章遭遇新的阻力，并获得推动主线的关键线索。
            - 细纲：
            1. 开场迅速抛出当前危机，让主角被迫行动。
            2. 通过对抗、试探或调查，逐步逼近本章答案。
            3. 在中段抬高代价，制造人物关系或局势失衡。
            4. 结尾前揭开局部真相，同时引出更大的威胁。
            - 章节尾钩：本章最后抛出新的真相碎片或更大的威胁。
            """.trimIndent()
            }}

            【章节钩子】
            1. 每章结尾都留一个“刚得到答案，又发现答案更危险”的反转钩子。
            2. 每三章回收一次伏笔，同时抛出更大的悬念。
            3. 核心角色之间保持利益同盟与情感试探并行，让关系线也承担钩子。

            【长期记忆】
            作品主线：主角从被动卷入到主动破局，核心矛盾不断升级。
            人物关系：主角与核心配角互为盟友也互相试探；反派始终提前半步布局。
            世界规则：异象背后存在隐藏秩序，越接近真相越危险。
            续写原则：每章都要推动主线、抬高冲突、留下明确尾钩，单章目标字数约 $targetWordsPerChapter 字。
        """.trimIndent()
    }
    /**
     * Chapters 1 to 12 get fixed names. Later chapters get a numbered generic title, e.g. 13 gives
     * "新的危局 13".
     */
    private fun fallbackChapterTitle(index: Int): String {
        return when (index) {
            1 -> "风暴开局"
            2 -> "线索反咬"
            3 -> "第一次反杀"
            4 -> "暗线现身"
            5 -> "局中局"
            6 -> "关系失衡"
            7 -> "代价升级"
            8 -> "真相裂缝"
            9 -> "全面失控"
            10 -> "背叛名单"
            11 -> "反攻前夜"
            12 -> "更大的门"
            else -> "新的危局 $index"
        }
    }
    private fun parseStoryPlan(text: String): ParsedStoryPlan {
        val summary = sectionContent(text, "故事简介")
        val characterProfile = sectionContent(text, "角色设定")
        val worldview = sectionContent(text, "世界观")
        val overallOutline = sectionContent(text, "总纲")
        // Prefer the chapter summary section; fall back to the detailed chapter outline.
        val chapterSummary = sectionContent(text, "分章摘要").ifBlank { sectionContent(text, "章节细纲") }
        val hooks = sectionContent(text, "章节钩子")
        val memory = sectionContent(text, "长期记忆")
        return ParsedStoryPlan(
            summary,
            characterProfile,
            worldview,
            overallOutline,
            splitChapterOutlineBlocks(chapterSummary),
            hooks,
            memory
        )
    }
    private fun sectionContent(text: String, title: String): String {
        return sectionContentWithTitles(
            text = text,
            title = title,
            allTitles = listOf("故事简介", "角色设定", "世界观", "总纲", "分章摘要", "章节细纲", "章节钩子", "长期记忆")
        )
    }
    /**
     * Only the first occurrence of the marker counts. A missing section yields "", and the section
     * runs until the nearest marker of any other title, so a later repeat of the same title stays
     * inside the content.
     */
    private fun sectionContentWithTitles(
        text: String,
        title: String,
        allTitles: List<String>
    ): String {
        val marker = "【$title】"
        val start = text.indexOf(marker)
        if (start == -1) {
            return ""
        }
        val contentStart = start + marker.length
        // The section ends at the nearest following marker of any other section.
        val nextTitleStart = allTitles
            .filter { it != title }
            .map { candidate -> text.indexOf("【$candidate】", contentStart) }
            .filter { it >= 0 }
            .minOrNull()
        val end = nextTitleStart ?: text.length
        return text.substring(contentStart, end).trim()
    }
    private fun splitChapterOutlineBlocks(text: String): List<String> {
        // The lookahead keeps each "第 N 章" heading at the start of its own block. Blank input
        // gives an empty list because the lone empty piece is filtered out.
        return text.split(Regex("\\n\\s*(?=第\\s*\\d+\\s*章)"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }
    private fun extractChapterTitle(text: String): String {
        return text.lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            .orEmpty()
            .substringBefore("\n")
            .trim()
    }
    private fun extractChapterBlockField(text: String, label: String): String {
        // Accepts a full-width or ASCII colon. The value is the rest of that line only.
        val regex = Regex("-\\s*${label}[：:]\\s*(.+)")
        return regex.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }
    private fun extractChapterDetailOutline(text: String): String {
        // The lazy capture stops at the "- 章节尾钩" line, or else at the end of the text, so the
        // outline may span several lines.
        val regex = Regex("-\\s*细纲[：:]\\s*([\\s\\S]*?)(?=\\n-\\s*章节尾钩[：:]|$)")
        return regex.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }
    private fun extractChapterTargetWords(text: String, defaultTargetWords: Int): Int {
        val regex = Regex("-\\s*目标字数[：:]\\s*(\\d+)")
        // A missing, zero or non-numeric count, or one too large for Int, falls back to the
        // default.
        return regex.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }
            ?: defaultTargetWords
    }
    private fun extractChapterSummary(text: String): String {
        return extractChapterBlockField(text, "本章摘要")
    }
    private fun extractChapterEndingHook(text: String): String {
        return extractChapterBlockField(text, "章节尾钩")
    }
    private fun normalizeChapterTitle(title: String, order: Int): String {
        if (title.isBlank()) {
            return "第 $order 章 待拟标题"
        }
        // A title already starting with "第" is kept as is, even if its number differs from order.
        return if (title.startsWith("第")) title else "第 $order 章 $title"
    }
    private fun matchesChapterOrder(title: String, order: Int): Boolean {
        // Spaces are removed first, so "第 3 章 X" matches order 3. "第12章" does not match order 1.
        return title.replace(" ", "").startsWith("第${order}章")
    }
}
