package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The licence dialog's activate button: the same flow as [LicenseVerifyAction], calling activate. */
class ActivateLicenseAction(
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
        if (loading.value) return

        loading.value = true
        scope.launch {
            val result = runCatching {
                vm.activateSoftwareLicense(licenseKey.value, deviceName.value, apiBase.value)
            }
            val message = if (result.isSuccess) {
                licenseKey.value = vm.licenseCache.licenseKey
                deviceName.value = vm.licenseCache.deviceName
                apiBase.value = vm.licenseCache.apiBase
                result.getOrThrow()
            } else {
                result.exceptionOrNull()?.message ?: "授权激活失败，请稍后重试。"
            }
            statusText.value = message
            loading.value = false
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
