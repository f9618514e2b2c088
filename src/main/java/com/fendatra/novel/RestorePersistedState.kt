package com.fendatra.novel

import android.app.Application
import android.util.Log
import android.widget.Toast

/**
 * A failed restore is logged and reported like a failed read: appStateReady is still set on both
 * paths, and only the no-failure path persists and shows startup dialogs.
 */
internal fun AppViewModel.restorePersistedState(state: PersistedAppState?, loadFailureMessage: String?) {
    var failureMessage = loadFailureMessage
    if (state != null) {
        runCatching {
            applyPersistedState(state.toRestoredAppState())
        }.onFailure {
            Log.e("AppViewModel", "应用本地数据失败", it)
            failureMessage = "本地数据应用失败：${it.message ?: "未知错误"}。为保护原有内容，本次启动不会写入本地库。"
        }
    }
    if (failureMessage == null) {
        refreshWritingStats()
        licenseCache = licenseService.refreshCache(licenseCache)
        hasLoadedPersistedState = true
        appStateReady = true
        persistAsync()
        if (privacyConsentAccepted) {
            openStartupDialogIfNeeded()
        }
    } else {
        appStateReady = true
        Toast.makeText(getApplication<Application>(), failureMessage, Toast.LENGTH_LONG).show()
    }
}
