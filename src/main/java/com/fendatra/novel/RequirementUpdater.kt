/*
 * Returns a callback that copies each new requirement text into state unchanged.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal typealias RequirementUpdater = (String) -> Unit

internal fun requirementUpdater(requirement: MutableState<String>): RequirementUpdater = {
    requirement.value = it
}
