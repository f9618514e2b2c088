/*
 * Zero-argument action that passes the export format held in state at invoke time to onExport.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ExportSelectedFormatAction(
    private val onExport: Function1<NovelExportFormat, Unit>,
    private val exportFormat: MutableState<NovelExportFormat>
) : Function0<Unit> {
    override fun invoke()
    {
        onExport(exportFormat.value)
    }
}
