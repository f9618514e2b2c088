/*
 * Switches the primary genre to this category and clears the secondary genre.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class GenrePickerSelectCategory(
    private val active: Boolean,
    private val category: String,
    private val primaryState: MutableState<String>,
    private val secondaryState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Tapping the already active category does nothing, so its chosen secondary survives.
        if (!active) {
            primaryState.value = category
            secondaryState.value = ""
        }
    }
}
