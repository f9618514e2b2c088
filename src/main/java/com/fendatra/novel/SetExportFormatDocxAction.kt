/*
 * Sets the shared export-format state to DOCX, so Compose readers of that state recompose.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class SetExportFormatDocxAction(
    private val exportFormat: MutableState<NovelExportFormat>
) : Function0<Unit> {
    override fun invoke()
    {
        exportFormat.value = NovelExportFormat.DOCX
    }
}
