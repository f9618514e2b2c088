/*
 * Callback that sends the entered key, device name and server base for verification on the given
 * scope, with a shared loading flag to block overlapping requests. On success it reloads all three
 * fields from vm.licenseCache, so the inputs show the values the view model stored. The success or
 * error message goes to the status text and a long toast.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LicenseVerifyAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val vm: AppViewModel,
    private val licenseKey: MutableState<String>,
    private val deviceName: MutableState<String>,
    private val apiBase: MutableState<String>,
    private val statusText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Drops repeated taps while a check is still running.
        if (loading.value) return

        loading.value = true
        scope.launch {
            val result = runCatching {
                vm.verifySoftwareLicense(
                    licenseKey.value,
                    deviceName.value,
                    apiBase.value
                )
            }
            val message = if (result.isSuccess) {
                val successMessage = result.getOrThrow()
                licenseKey.value = vm.licenseCache.licenseKey
                deviceName.value = vm.licenseCache.deviceName
                apiBase.value = vm.licenseCache.apiBase
                statusText.value = successMessage
                successMessage
            } else {
                // A failure whose exception has no message uses this fixed fallback text.
                val errorMessage = result.exceptionOrNull()?.message ?: "授权校验失败，请稍后重试。"
                statusText.value = errorMessage
                errorMessage
            }
            // Reached on both paths because runCatching caught any failure, so loading always ends
            // here.
            loading.value = false
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
