/*
 * Runs one update check on a new IO coroutine and reports each outcome through AppUpdater's shared
 * state. After the manifest is fetched, it records the check time, calls cleanup and compares
 * version codes. A cached apk that passes verdict becomes Ready; otherwise the update is offered
 * as Available.
 */
package com.dalvitor.pyblock.data.update

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun checkForUpdate(userAsked: Boolean, app: Context?) {
    CoroutineScope(Dispatchers.IO).launch {
        // Only a user-requested check shows Checking, so an automatic check changes the visible
        // state only once it has a result.
        if (userAsked) AppUpdater._state.value = AppUpdater.State.Checking
        val m = AppUpdater.fetchManifest(app!!) ?: run {
            // An automatic check stays silent; a user-requested one reports the failure.
            AppUpdater._state.value = if (userAsked) AppUpdater.State.Failed(
                null,
                AppUpdater.Reason.NO_MANIFEST,
            ) else AppUpdater.State.Idle
            return@launch
        }
        // The check time is recorded only after a manifest arrives, so failed fetches leave it
        // unchanged.
        AppUpdater.lastCheck = System.currentTimeMillis()
        AppUpdater.cleanup(app, AppUpdater.Logic.apkName(m.latestVersionCode))
        if (!AppUpdater.Logic.isNewer(m, AppUpdater.installedCode)) {
            AppUpdater._state.value = AppUpdater.State.UpToDate
            return@launch
        }
        val apk = AppUpdater.apkFile(app, m)
        if (apk.exists()) {
            val v = AppUpdater.verdict(app, apk, m)
            if (v.ok) {
                AppUpdater._state.value = AppUpdater.State.Ready(m, apk, v.passed)
                return@launch
            }
            apk.delete()   // a cached apk that fails verification is discarded
        }
        AppUpdater._state.value = AppUpdater.State.Available(m)
        // Resume a partial download only on a user-requested check.
        if (AppUpdater.partFile(app, m).exists() && userAsked) AppUpdater.runDownload(app, m)
    }
}
