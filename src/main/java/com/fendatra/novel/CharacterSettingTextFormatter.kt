/*
 * Joins a character card's name, role and labelled personality, identity and relationship into one
 * line separated by full-width bars.
 */
package com.fendatra.novel

internal object CharacterSettingTextFormatter : (CharacterCard) -> CharSequence {
    override fun invoke(character: CharacterCard): CharSequence =
        listOfNotNull(
            character.name,
            character.role,
            "性格：${character.personality}",
            "背景：${character.identity}",
            "关系：${character.relationship}",
            character.ability.takeIf { it.isNotBlank() }?.let { "能力：$it" },
        ).filter { it.isNotBlank() }.joinToString("｜")
}
