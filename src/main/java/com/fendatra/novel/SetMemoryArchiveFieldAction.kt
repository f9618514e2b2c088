/*
 * Click handler that opens one archive field by storing its name in the shared memoryArchiveField
 * state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class SetMemoryArchiveFieldAction(
    private val field: String,
    private val memoryArchiveField: MutableState<String?>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        memoryArchiveField.value = field
    }
}
