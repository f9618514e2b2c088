/*
 * Supplies two default character categories, creates characters with the lowest unused numbered
 * placeholder name, and renders characters as plain-text blocks separated by blank lines.
 */
package com.fendatra.novel

fun defaultCreationCharacterCategories(): List<CreationCharacterCategory> =
    listOf(
        CreationCharacterCategory(id = "main", name = "主要角色"),
        CreationCharacterCategory(id = "supporting", name = "次要角色"),
    )

fun newCreationCharacter(categoryId: String, existing: List<CreationCharacter>): CreationCharacter {
    val existingNames = existing.map { it.name }.toSet()
    // Counts up from 1 and takes the first unused name, so if 角色1 and 角色3 exist the result is 角色2.
    val number = generateSequence(1) { it + 1 }.first { "角色$it" !in existingNames }
    return CreationCharacter(categoryId = categoryId, name = "角色$number")
}

/**
 * Output follows category order, then character order, and omits characters whose categoryId
 * matches no category.
 */
fun formatCreationCharacters(
    categories: List<CreationCharacterCategory>,
    characters: List<CreationCharacter>,
): String =
    categories
        .flatMap { category ->
            characters.filter { it.categoryId == category.id }.map { character ->
                buildString {
                    appendLine("${category.name}：${character.name}")
                    appendLine("姓名：${character.name}")
                    appendLine("角色：${category.name}")
                    if (character.aliases.isNotEmpty()) appendLine("别名：${character.aliases.joinToString("、")}")
                    character.attributes.filter { it.value.isNotBlank() }.forEach { attribute ->
                        appendLine("${attribute.name}：${attribute.value}")
                    }
                }.trim()
            }
        }.joinToString("\n\n")
