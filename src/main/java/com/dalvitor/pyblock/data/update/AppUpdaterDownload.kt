/*
 * Starts AppUpdater.runDownload for the given version on a new IO coroutine, so the caller returns
 * without waiting for the download.
 */
package com.dalvitor.pyblock.data.update

import android.content.Context
import com.dalvitor.pyblock.data.model.AndroidVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun downloadUpdate(app: Context?, v: AndroidVersion) {
    CoroutineScope(Dispatchers.IO).launch { AppUpdater.runDownload(app!!, v) }
}
