/*
 * Builds a text-change callback that writes each new device name into deviceNameState.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal fun softwareLicenseDeviceNameChange(deviceNameState: MutableState<String>): (String) -> Unit = {
    deviceNameState.value = it
}
