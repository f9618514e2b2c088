/*
 * Click handler that closes the memory log view by setting the shared showMemoryLog flag to false.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class CloseMemoryLogAction(
    private val showMemoryLog: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        showMemoryLog.value = false
    }
}
