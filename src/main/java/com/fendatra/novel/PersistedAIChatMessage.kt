/*
 * Holds one stored chat message, with an optional agent name and an inspiration flag that defaults
 * to false.
 */
package com.fendatra.novel

data class PersistedAIChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val timestamp: String,
    val agentName: String? = null,
    val isSavedToInspiration: Boolean = false,
)
