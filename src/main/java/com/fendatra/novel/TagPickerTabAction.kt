/*
 * A click handler bound to one tab index, which sets the shared tab state to that index when
 * invoked.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class TagPickerTabAction(
    private val index: Int,
    private val activeTab: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        activeTab.value = index
    }
}
