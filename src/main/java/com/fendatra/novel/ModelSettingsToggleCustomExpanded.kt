/*
 * Returns a callback that inverts customExpanded each time it runs.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal fun ModelSettingsToggleCustomExpanded(
    customExpanded: MutableState<Boolean>
): () -> Unit = { customExpanded.value = !customExpanded.value }
