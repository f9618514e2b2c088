package com.fendatra.novel

/** 用户档案数据 */
data class UserProfile(
    val isLoggedIn: Boolean,
    val isGuest: Boolean,
    val nickname: String,
    val phone: String,
    val vipLevel: String,
    val quotaRemaining: Int,
    val todayWords: Int,
    val totalWords: Int,
    val aiGenerationsCount: Int,
    val streakDays: Int,
    val editorFontSize: Int,
    val todayWordsDate: String = "",
    val lastWriteDate: String = ""
)
