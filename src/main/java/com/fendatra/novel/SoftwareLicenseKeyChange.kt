/*
 * Builds a text-change callback that writes each new license key into licenseKeyState.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal fun softwareLicenseKeyChange(licenseKeyState: MutableState<String>): (String) -> Unit = {
    licenseKeyState.value = it
}
