/*
 * Selector function that returns a CreationCharacter's name unchanged.
 */
package com.fendatra.novel

object CharacterNameSelector : (CreationCharacter) -> CharSequence {
    override fun invoke(character: CreationCharacter) = character.name
}
