package com.fendatra.novel

/**
 * Declaration order matches the step number in each title; ordinal and entries follow it, so
 * reorder both together.
 */
enum class GuideStep(
    val title: String,
    val description: String,
    val action: String,
) {
    ACTIVATE(
        "第一步：激活软件",
        "点击授权入口，输入购买后获得的 License Key，完成当前设备的软件激活。",
        "去激活",
    ),
    MODEL(
        "第二步：配置大模型",
        "选择模型服务商，填写 API Key、接口地址和模型名称，保存配置。建议先测试连接。",
        "去配置",
    ),
    CREATE(
        "第三步：开始写小说",
        "进入「小说写作」，创建作品、选择篇幅和类型，填写故事想法。策划完成后确认导入创作库，再进入作品的章节目录。",
        "开始创作",
    ),
    OUTLINE(
        "第四步：写细纲钩子",
        "在章节目录点击「写细纲钩子」，选择章节范围，补全细纲和章尾悬念。生成完成后关闭面板，继续下一步。",
        "去写细纲",
    ),
    BODY(
        "第五步：写正文",
        "点击「写章节正文」，选择章节范围并开始写作。AI 会结合大纲、细纲与钩子生成正文，生成后可逐章检查和修改。",
        "去写正文",
    ),
}
