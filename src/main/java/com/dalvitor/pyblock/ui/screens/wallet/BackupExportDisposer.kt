/*
 * Compose effect cleanup: on dispose it stops the offline watch, then calls BackupPdf.cleanup; the
 * context must be non-null.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.dalvitor.pyblock.data.wallet.BackupPdf

class BackupExportDisposer(
    private val watch: OfflineWatch,
    private val app: Context?
) : DisposableEffectResult {
    override fun dispose() {
        watch.stop()
        BackupPdf.cleanup(app!!)
    }
}
