/*
 * Returns a callback that stores the chosen export mode in exportMode.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableIntState

internal typealias ExportModeSelector = (Int) -> Unit

internal fun exportModeSelector(exportMode: MutableIntState): ExportModeSelector = {
    exportMode.intValue = it
}
