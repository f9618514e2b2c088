package com.fendatra.novel

import android.app.Application
import android.util.Log
import android.widget.Toast

/**
 * A failed restore is only logged. appStateReady is still set on both paths, and only the
 * no-failure path persists and shows startup dialogs.
 */
internal fun AppViewModel.restorePersistedState(state: PersistedAppState?, failureMessage: String?) {
    if (state != null) {
        runCatching {
            applyPersistedState(state.toRestoredAppState())
        }.onFailure { Log.e("AppViewModel", "应用本地数据失败", it) }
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
