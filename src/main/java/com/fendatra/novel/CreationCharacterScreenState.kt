package com.fendatra.novel

import androidx.compose.runtime.MutableState

// Small state readers and writers for the character creation screen, plus addCharacter,
// which appends a new character to the draft, drops its name from the name set and
// stores the new character's id.
private fun readString(state: MutableState<String>): String = state.value

private fun readNames(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText(state: MutableState<String>): String = state.value

private fun readLabel(state: MutableState<String>): String = state.value

private fun readNameInput(state: MutableState<String>): String = state.value

private fun addCharacter(
    model: AppViewModel, names: MutableState<Set<String>>, input: MutableState<String>, name: String,
) {
    // The current characters are read before the append below, so the new character is built
    // against the list it joins.
    val categoryId = model.createWorkDraft.characterCategories.firstOrNull()?.id.orEmpty()
    val character = newCreationCharacter(categoryId, model.createWorkDraft.characters).copy(name = name)
    model.updateCreateWorkDraft { it.copy(characters = it.characters + character) }
    // Set subtraction leaves the set unchanged when the name is not in it.
    names.value = names.value - name
    // The input ends up holding the new character's id, not the name.
    input.value = character.id
}
