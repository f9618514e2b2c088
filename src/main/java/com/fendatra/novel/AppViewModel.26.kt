package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// This file is an excerpt of the AppViewModel class. It holds the prompt builder for four-dimension memory extraction and the AI configuration update, which merges new provider settings into the stored config. The members it relies on are declared elsewhere in the class:
//   var aiConfig: AIConfig
//   var dialogReturnTarget: RootDialog?
//   fun setDialog(dialog: RootDialog)
//   fun persistAsync()
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Builds the extraction request: previousState, chapterNo, title and content are inserted as
     * given after the rules and the JSON example.
     */
    private fun buildFourDimExtractionPrompt(previousState: String, chapterNo: Int, title: String, content: String): String =
        """
        请只根据本章真实正文提取记忆增量，不把未来计划或推测写成事实。
        既有状态仅用于承接。本章未改变的条目不要重复；同名角色/关系/剧情线/伏笔沿用原键名。
        人物只提交实际改变的字段，程序逐字段合并；未改变的伤势、生死、修为、道具不得删除。
        没有提及不等于否定；不能从醒来或行动自如推断痊愈，没有明确新结论时不提交该字段。
        重生或跨时间线事件按所属身体和时间分别记录，不自动继承旧伤或旧关系。
        已支付但余额未交代时记录“已支付，支付后余额未明确”，不推算金额。
        ${fourDimCharacterFieldInstructions()}
        同一伤势部位、疾病、物品、币种、武器必须沿用已有完整字段路径。
        治疗、丢失、消耗必须写明确的新值，如“已痊愈”“已丢失”“0”，不能用空值删除。
        死亡、失去道具、负伤、恢复、身份曝光及伏笔回收必须明确记载，禁止凭空恢复。
        每条事实必须关联事件；evidence 可附正文片段，没有时填 []，不执行事实核验。
        事件日期/相对时间和地点仅用正文明确内容，缺失写“未明确”。
        current 仅用于明确承接当前进度的事件；倒叙、梦境、回忆用 flashback，
        并行或时序不明用 parallel/unknown，只进入时间轴，不覆盖当前状态。
        narrative_mode 只能取 current/flashback/parallel/unknown，time_kind 只能取 absolute/relative/unknown。
        time_kind=unknown 时 story_time 必须为“未明确”。事件按本章叙述顺序排列。
        仅输出合法 JSON：
        {
          "schema_version": 2,
          "summary": {"text": "本章实际摘要，不超过4000字", "evidence": ["正文原句"]},
          "events": [
            {"id": "E1", "description": "实际事件", "story_time": "未明确",
             "time_kind": "unknown", "location": "未明确", "narrative_mode": "current", "evidence": []}
          ],
          "facts": [
            {"id": "F1", "category": "characters", "entity": "角色名",
             "field": "physical.injuries.左臂", "value": "骨折，尚未恢复", "event_id": "E1", "evidence": []},
            {"id": "F2", "category": "foreshadowing", "entity": "伏笔名",
             "field": "status", "value": "未回收及依据", "event_id": "E1", "evidence": []}
          ]
        }
        category 只允许 characters/relationships/plot_arcs/foreshadowing，非人物 field 固定为 status。
        至少一项真实事件，事件最多60项，事实最多200项；无状态变化用 facts=[]。
        所有 ID 全局唯一，摘要 ID 固定为 summary。不得输出占位符。
        既有状态：$previousState
        本章：第${chapterNo}章《$title》
        本章完整正文：$content
    """.trimIndent()

    /**
     * Omitted arguments default to the current aiConfig values, so they keep what is stored.
     */
    fun updateAIConfig(
        providerName: String,
        model: String,
        apiKey: String,
        baseUrl: String = aiConfig.baseUrl,
        apiKeysByProvider: Map<String, String> = aiConfig.apiKeysByProvider,
        memoryMode: String = aiConfig.memoryMode,
        systemPrompt: String = aiConfig.systemPrompt,
        customModels: List<CustomAIModel> = aiConfig.customModels
    ) {
        val preset = aiProviderPreset(providerName)
        // The trimmed key becomes the active key and is also what gets stored per provider or per
        // custom model.
        val normalizedApiKey = apiKey.trim()
        val selectedCustomModel = findCustomModel(customModels, model)
        // Matching is by displayName, so every entry sharing that name receives the trimmed key.
        val updatedCustomModels = if (selectedCustomModel != null) 
            customModels.map { if (it.displayName == selectedCustomModel.displayName) it.copy(apiKey = normalizedApiKey) else it } 
        else customModels
        
        // Keys under the "custom:" prefix are dropped from the per-provider map on every update; a
        // custom model's key is kept on its CustomAIModel entry instead.
        val newApiKeysMap = apiKeysByProvider.filter { !it.key.startsWith("custom:") }
        
        // With a custom model selected, the provider name stays as it was and the model's own
        // baseUrl overrides the passed one.
        aiConfig = aiConfig.copy(
            providerName = if (selectedCustomModel != null) aiConfig.providerName else preset.providerName,
            baseUrl = selectedCustomModel?.baseUrl ?: baseUrl.trim().ifBlank { defaultBaseUrlForProvider(preset.providerName) },
            model = selectedCustomModel?.displayName ?: model.ifBlank { defaultModelForProvider(preset.providerName) },
            apiKey = normalizedApiKey,
            apiKeysByProvider = if (selectedCustomModel != null) newApiKeysMap else mergeProviderApiKeys(newApiKeysMap, preset.providerName, normalizedApiKey),
            fourDimensionMode = "关闭",
            memoryMode = if (MEMORY_MODE_OPTIONS.contains(memoryMode)) memoryMode else MEMORY_MODE_OPTIONS.first(),
            systemPrompt = systemPrompt.trim().ifBlank { "你是一位资深职业小说家，擅长驾驭各种题材，文字有强烈的画面感和情绪张力。\n创作规则：\n1. 永远「展示而非讲述」：不用直白的情绪词（悲伤/愤怒/恐惧），用角色的动作、神态、生理反应来传递情绪。\n2. 感官细节优先：每段文字必须包含至少一种感官描写（视觉/听觉/嗅觉/触觉/味觉），让场景可被感知。\n3. 节奏张弛有度：短句写动作、对话；长句写氛围、心理活动；对话要符合人物身份，有停顿、留白和口语感。\n4. 拒绝AI腔：不用“随着……”“在这个……的时代”这类模板化表达；句子长短错落，允许出现自然的“断点感”，避免排比和工整对仗。\n5. 忠于设定与前文：严格遵循已有人设、世界观和情节走向，不OOC，不强行降智或升维，逻辑闭环。\n6. 语言克制有力量：用具体细节代替形容词，不堆砌辞藻，不强行升华主题，结尾不做总结性说教。" },
            customModels = updatedCustomModels
        )
        // Returns to the dialog that opened this screen, or None, and clears the target so a later
        // update cannot return there again.
        setDialog(dialogReturnTarget ?: RootDialog.None)
        dialogReturnTarget = null
        persistAsync()
    }
}
