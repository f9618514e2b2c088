package com.fendatra.novel

// Adds a new category with the given name, or renames the category being edited.
private class CharacterCategoryUpdate(
    private val renaming: CreationCharacterCategory?,
    private val name: String,
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(current: CreateWorkDraft): CreateWorkDraft {
        // A rename keeps list order and, if no category has that id, changes nothing; appending
        // happens only when renaming is null.
        val nextCategories = renaming?.let { category ->
            current.characterCategories.map { existing ->
                if (existing.id == category.id) existing.copy(name = name) else existing
            }
        } ?: current.characterCategories + CreationCharacterCategory(
            name = name,
        )
        return current.copy(characterCategories = nextCategories)
    }
}
