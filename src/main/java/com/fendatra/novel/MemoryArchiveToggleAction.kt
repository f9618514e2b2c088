package com.fendatra.novel

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class MemoryArchiveToggleAction(
    private val memoryArchiveField: MutableState<String?>,
    private val showMemoryLog: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    // Closes the memory view from the log; from an archive field it goes back to the log.
    override fun invoke() {
        if (memoryArchiveField.value == null) {
            showMemoryLog.value = false
        } else {
            // showMemoryLog stays true here, so clearing the field returns to the log instead of
            // closing.
            memoryArchiveField.value = null
        }
    }
}
