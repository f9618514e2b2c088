/*
 * Holds every choice made while creating a new work as one immutable value, and every field has a
 * default, so a blank draft needs no arguments.
 */
package com.fendatra.novel

/**
 * plannedChapters defaults to SHORT's defaultChapters to match the default length, and copy(length
 * = ...) leaves it unchanged.
 */
data class CreateWorkDraft(
    val length: NovelLength = NovelLength.SHORT,
    val audience: NovelAudience = NovelAudience.MALE,
    val genrePrimary: String = "",
    val genreSecondary: String = "",
    val backgroundTags: List<String> = emptyList(),
    val characterTags: List<String> = emptyList(),
    val writingStyle: String = "",
    val customWritingStyle: String = "",
    val plannedChapters: Int = NovelLength.SHORT.defaultChapters,
    val targetWordsPerChapter: Int = 3000,
    val title: String = "",
    val summary: String = "",
    val characterCategories: List<CreationCharacterCategory> = defaultCreationCharacterCategories(),
    val characters: List<CreationCharacter> = emptyList(),
)
