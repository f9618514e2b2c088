package com.fendatra.novel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.Dispatchers

/**
 * Hosts [SoftwareLicenseDialogContent] for [RootDialog.SoftwareLicense]. The fields start from
 * [AppViewModel.licenseCache]; the server address is the cached apiBase (no field for it). Back or a
 * tap outside goes through the same close action as the close icon, which refuses while inactive.
 */
@Composable
internal fun SoftwareLicenseDialogHost(vm: AppViewModel) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The actions toast and write state after their request, so they resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Re-reads this device's fingerprint and default name into the cache when the dialog opens.
    LaunchedEffect(Unit) { vm.refreshLicenseRuntimeState() }
    val cached = vm.licenseCache
    val licenseKey = remember { mutableStateOf(cached.licenseKey) }
    val deviceName = remember { mutableStateOf(cached.deviceName) }
    val apiBase = remember { mutableStateOf(cached.apiBase) }
    val loading = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("") }
    val close = remember(vm, context) { softwareLicenseCloseAction(vm, context) }
    HostDialogCard(vm, onDismiss = close) {
        with(SoftwareLicenseDialogContent(licenseKey, vm, cached, deviceName, context, loading, statusText, scope, apiBase, focusManager)) {
            Content()
        }
    }
}
