/*
 * Describes a draft character that points to its category through the categoryId string.
 */
package com.fendatra.novel

import java.util.UUID

/**
 * Each new instance gets a fresh random id and its own four default attributes with empty values
 * and distinct ids.
 */
data class CreationCharacter(
    val id: String = UUID.randomUUID().toString(),
    val categoryId: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val attributes: List<CreationCharacterAttribute> = listOf(
        CreationCharacterAttribute(name = "背景"),
        CreationCharacterAttribute(name = "性格"),
        CreationCharacterAttribute(name = "外貌"),
        CreationCharacterAttribute(name = "其他"),
    ),
)
