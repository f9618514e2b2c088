/*
 * Maps a character card to its name alone, dropping every other field.
 */
package com.fendatra.novel

internal object ExportedOutlineCharacterNameFormatter : (CharacterCard) -> CharSequence {
    override fun invoke(character: CharacterCard): CharSequence = character.name
}
