/*
 * Holds one saved character card as immutable values; the novel link and the ability may be null.
 */
package com.fendatra.novel

/**
 * Being a data class, equality compares every field, id included.
 */
data class PersistedCharacterCard(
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
    val ability: String? = null,
    val avatarColorValue: Long
)
