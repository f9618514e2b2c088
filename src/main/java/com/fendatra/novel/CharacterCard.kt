/*
 * Immutable profile of one character; a data class, so equality and copy() cover every field,
 * including avatarColor.
 */
package com.fendatra.novel

import androidx.compose.ui.graphics.Color

data class CharacterCard(
    val id: String,
    val novelId: String? = null,
    val novelTitle: String? = null,
    val name: String,
    val role: String,
    val identity: String,
    val personality: String,
    val appearance: String,
    val relationship: String,
    val quote: String,
    val ability: String = "",
    val avatarColor: Color,
)
