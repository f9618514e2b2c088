/*
 * Holds the three legal texts the app shows, collected in a fixed-order list for the consent
 * gateway, plus a helper that unwraps a Context to its Activity.
 */
package com.fendatra.novel

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal val serviceAgreementDocument = AboutDocument(
    title = "用户协议",
    summary = "使用本应用前请阅读本协议。",
    content = "1. 本应用为 AI 辅助写作工具，生成内容由您配置的模型服务商提供，请自行审核后使用。\n" +
        "2. 您创作的作品、设定与大纲归您所有，默认仅保存在本机。\n" +
        "3. AI 功能需激活软件授权并配置您自己的模型 API Key。\n" +
        "4. 请勿利用本应用生成违法违规内容。"
)

internal val privacyPolicyDocument = AboutDocument(
    title = "隐私政策",
    summary = "我们如何处理您的信息。",
    content = "1. 作品、设置与 API Key 保存在本机数据库中，备份文件由您自行导出与保管。\n" +
        "2. 使用 AI 功能时，提示词与相关正文会发送到您配置的模型服务商。\n" +
        "3. 激活或校验授权时，会向授权服务器发送授权码、设备名称与设备指纹。\n" +
        "4. 我们不收集与上述功能无关的个人信息。"
)

internal val disclaimerDocument = AboutDocument(
    title = "免责声明",
    summary = "关于 AI 生成内容的说明。",
    content = "1. AI 生成内容可能不准确或与现实不符，仅供创作参考。\n" +
        "2. 因使用生成内容产生的纠纷与责任由使用者自行承担。\n" +
        "3. 模型服务的可用性与费用由各服务商决定。"
)

/**
 * This is the order the consent gateway receives them in: agreement, privacy policy, disclaimer.
 */
internal val legalDocuments = listOf(serviceAgreementDocument, privacyPolicyDocument, disclaimerDocument)

/** Walks the wrapper chain to the hosting activity, or null when there is none. */
internal fun findActivity(context: Context): Activity? {
    var current: Context? = context
    // Activity is itself a ContextWrapper, so the check sits inside the loop; each pass unwraps
    // one layer through baseContext.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
