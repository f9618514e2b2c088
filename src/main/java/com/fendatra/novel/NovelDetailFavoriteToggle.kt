/*
 * Flips the shared favorited flag each time it is invoked, so two calls restore it.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class NovelDetailFavoriteToggle(
    private val favorited: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        favorited.value = !favorited.value
    }
}
