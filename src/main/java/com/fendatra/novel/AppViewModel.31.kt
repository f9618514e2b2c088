package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.delay
import org.json.JSONException

// This file shows one part of the AppViewModel class. It covers AI creative-tool prompt building,
// AI agent and text rewrite requests, login, subscription and software license activation.
// Members used here that are declared elsewhere in the class:
//   var dialog: RootDialog
//   var profile: UserProfile
//   var licenseCache: LicenseCache
//   fun persistAsync()
//   private fun recordAIUsage()
//   private suspend fun requestAIText(systemPrompt: String, userPrompt: String): String
class AppViewModel(
    application: Application,
    private val licenseService: LicenseService
) : AndroidViewModel(application) {

    suspend fun generateCreativeToolResult(
        tool: CreativeToolType,
        primaryRequirement: String,
        direction: String,
        style: String,
        extraNote: String
    ): String {
        val fallbackText = "无"
        val prompt = when (tool) {
            CreativeToolType.NAMING -> """
                你现在是小说命名策划师。
                目标：根据需求生成一组可直接使用的名字方案。
                命名类型：${direction.ifBlank { "书名" }}
                核心要求：${primaryRequirement.ifBlank { "请围绕题材气质自动补全" }}
                风格偏好：${style.ifBlank { "有辨识度、适合网文传播" }}
                补充信息：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 至少给出 6 个候选；
                2. 每个候选后附 1 句简短说明；
                3. 如果是人名或地名，额外补 2 个可替代同风格名字；
                4. 直接输出结果，不要写解释流程。
            """.trimIndent()

            CreativeToolType.SCENE -> """
                你现在是小说场景描写助手。
                场景主题：${primaryRequirement.ifBlank { "请自动补全一个适合当前题材的关键场景" }}
                描写重点：${direction.ifBlank { "环境、氛围、镜头感" }}
                文风要求：${style.ifBlank { "有画面感，适合直接放进网文正文" }}
                补充设定：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 先给一段可直接使用的正文描写；
                2. 再补 3 条可强化画面的细节点；
                3. 文字要有节奏，不要模板腔。
            """.trimIndent()

            CreativeToolType.CHARACTER -> """
                你现在是小说角色策划助手。
                角色定位：${primaryRequirement.ifBlank { "请自动生成一名适合当前题材的核心角色" }}
                角色方向：${direction.ifBlank { "身份、目标、冲突" }}
                性格气质：${style.ifBlank { "性格鲜明、适合长线塑造" }}
                关系补充：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 按“姓名 / 身份 / 性格 / 核心动机 / 与主角关系 / 外貌记忆点 / 代表台词”输出；
                2. 最后补 3 条可直接推动剧情的使用建议；
                3. 结果要具体，不要泛泛而谈。
            """.trimIndent()

            CreativeToolType.PLOT -> """
                你现在是小说剧情灵感助手。
                当前需求：${primaryRequirement.ifBlank { "请给出一个适合当前题材的关键剧情灵感" }}
                聚焦方向：${direction.ifBlank { "桥段、反转、卡点" }}
                节奏风格：${style.ifBlank { "强冲突、强钩子、适合连载追更" }}
                附加限制：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 给出 4 组剧情灵感卡片；
                2. 每组包含“桥段 / 爽点或反转 / 章节卡点”；
                3. 最后加 1 条“最适合先写哪一组”的建议。
            """.trimIndent()
        }
        return runAIAgent(
            agentType = when (tool) {
                CreativeToolType.NAMING -> AIAgentType.NAMING
                CreativeToolType.SCENE -> AIAgentType.SCENE
                CreativeToolType.CHARACTER -> AIAgentType.CHARACTER
                CreativeToolType.PLOT -> AIAgentType.PLOT
            },
            prompt = prompt,
            contextText = "",
            genre = "通用创作"
        )
    }

    suspend fun runAIAgent(
        agentType: AIAgentType,
        prompt: String,
        contextText: String,
        genre: String
    ): String {
        recordAIUsage()
        delay(350)
        val composedPrompt = """
                智能体类型：${agentType.label}
                小说题材：$genre
                用户要求：$prompt
                当前上下文：
                $contextText

                输出要求：
                1. 直接给出可用于创作的中文内容；
                2. 保持网文节奏感与悬念；
                3. 如果是总结或校对，使用简明分点。
            """.trimIndent()
        return requestAIText(
            systemPrompt = "你是中文小说写作助手。请根据用户需求直接输出可落地的创作结果，不要解释流程，不要道歉，不要输出提示语。",
            userPrompt = composedPrompt
        )
    }

    suspend fun rewriteText(action: String, text: String): String {
        recordAIUsage()
        delay(250)
        val composedPrompt = "改写动作：$action\n原文如下：\n$text"
        return requestAIText(
            systemPrompt = "你是中文小说文本润色助手。请保留原意，直接输出改写结果，不要附加解释。",
            userPrompt = composedPrompt
        )
    }

    fun login(phone: String, nickname: String, guest: Boolean = false) {
        profile = profile.copy(
            isLoggedIn = true,
            isGuest = guest,
            phone = if (guest) "游客模式" else phone,
            nickname = if (guest) "游客创作者" else nickname.ifBlank { "Horo 签约作者" }
        )
        dialog = RootDialog.None
        persistAsync()
    }

    fun subscribe(extraQuota: Int) {
        profile = profile.copy(
            vipTier = "pro",
            quotaRemaining = profile.quotaRemaining + extraQuota
        )
        dialog = RootDialog.None
        persistAsync()
    }

    fun refreshLicenseRuntimeState() {
        licenseCache = licenseService.refreshCache(licenseCache)
    }

    fun openLicensePortal() {
        licenseService.openPurchasePage()
    }

    @Throws(JSONException::class)
    suspend fun activateSoftwareLicense(licenseKey: String, deviceName: String, apiBase: String): String {
        val result = licenseService.activate(
            apiBase = apiBase,
            licenseKey = licenseKey,
            deviceName = deviceName
        )
        licenseCache = result.license
        persistAsync()
        return result.message
    }

}
