/*
 * Holds a user's account state, counters and editor font size as immutable values.
 */
package com.fendatra.novel

/**
 * Both date fields default to null when left out.
 */
data class PersistedUserProfile(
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
    val todayWordsDate: String? = null,
    val lastWriteDate: String? = null,
)
