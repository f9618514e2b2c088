/*
 * Pairs a character's profile text with its aliases and a protagonist flag.
 */
package com.fendatra.novel

data class MemoryCharacterProfile(
    val text: String,
    val aliases: List<String>,
    val protagonist: Boolean = false
)
