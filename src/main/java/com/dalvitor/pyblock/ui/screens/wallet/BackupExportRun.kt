/*
 * Handles one backup export attempt as a suspend step. It builds the file on the Default
 * dispatcher and clears busy. It then turns the outcome into an error message, an offline-flag
 * change, or a successful open with the password fields blanked. Each branch ends with haptic
 * feedback.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BackupPdf
import com.dalvitor.pyblock.ui.Haptics
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the backup off the main thread and only opens it while the device is still offline.
internal suspend fun backupExportRun(ctx: Context, watch: OfflineWatch, app: Context?, r: BackupExport.Request, pw: String, busy: MutableState<Boolean>, error: MutableState<String?>, offline: MutableState<Boolean>, pass1: MutableState<String>, pass2: MutableState<String>, fileState: MutableState<File?>): Unit {
    // This is set inside the worker block so the main path can tell unreadable keys apart from
    // every other failure.
    var keysUnreadable = false
    val file: File? = withContext(Dispatchers.Default) {
        try {
            r.make(pw)
        } catch (e: BackupExport.KeysUnreadable) {
            keysUnreadable = true
            null
        } catch (t: Throwable) {
            // Any other throwable from make becomes null and is reported as the generic gate
            // failure.
            null
        }
    }
    // Busy is cleared before the branches, so every outcome leaves the dialog not busy.
    busy.value = false

    when {
        keysUnreadable -> {
            error.value = ctx.getString(R.string.backup_keys_unreadable)
            Haptics.error()
        }
        file == null -> {
            error.value = ctx.getString(R.string.backup_gate_failed)
            Haptics.error()
        }
        else -> {
            // Offline status is checked again after the build. If the device came online in the
            // meantime, the new file is discarded through cleanup and offline is marked false.
            if (!watch.isOfflineNow()) {
                BackupPdf.cleanup(app!!)
                offline.value = false
                error.value = ctx.getString(R.string.backup_gate_still_online)
                Haptics.error()
            }
            else {
                // Both typed passwords are blanked before the file is stored, reported through
                // onExported and opened.
                pass1.value = ""
                pass2.value = ""
                fileState.value = file
                r.onExported()
                Haptics.tap()
                openBackupPdf(ctx, file)
            }
        }
    }
}
