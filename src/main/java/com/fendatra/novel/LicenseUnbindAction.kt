/*
 * Callback that sends the license unbind request on the given coroutine scope, with a shared
 * loading flag to prevent overlapping requests. On success it empties the key field, clears focus,
 * and refreshes the device name and server base from vm.licenseCache. On either outcome the
 * message goes to the status text and a long toast.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LicenseUnbindAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val vm: AppViewModel,
    private val apiBase: MutableState<String>,
    private val focusManager: FocusManager,
    private val licenseKey: MutableState<String>,
    private val deviceName: MutableState<String>,
    private val statusText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Ignores further taps while a request is still running, so only one unbind is in flight
        // at a time.
        if (loading.value) return

        loading.value = true
        scope.launch {
            val result = runCatching {
                vm.unbindSoftwareLicense(apiBase.value)
            }
            val message = if (result.isSuccess) {
                val successMessage = result.getOrThrow()
                licenseKey.value = ""
                focusManager.clearFocus(force = true)
                deviceName.value = vm.licenseCache.deviceName
                apiBase.value = vm.licenseCache.apiBase
                statusText.value = successMessage
                successMessage
            } else {
                // A failure whose exception has no message uses this fixed fallback text.
                val errorMessage = result.exceptionOrNull()?.message ?: "解绑失败，请稍后重试。"
                statusText.value = errorMessage
                errorMessage
            }
            // runCatching catches the failure, so this line runs on both paths and the button
            // unlocks again.
            loading.value = false
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
