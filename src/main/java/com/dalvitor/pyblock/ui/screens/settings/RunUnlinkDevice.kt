/*
 * Removes a linked device through ProRepo and updates caller-owned status and group state from the
 * result. On failure only the status message changes. On success the group and entitlements are
 * refreshed before the unlinked message is shown. Both branches clear busy as their last step.
 */
package com.dalvitor.pyblock.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.AccountStatus
import com.dalvitor.pyblock.data.model.LinkedDevice
import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.data.store.EntitlementsStore

internal suspend fun runUnlinkDevice(
    device: LinkedDevice,
    ctx: Context,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    group: MutableState<AccountStatus?>,
) {
    busy.value = true
    status.value = null
    // This device unlinks itself with a null id; other devices are revoked by id.
    val resp = ProRepo.unlinkDevice(if (device.thisDevice) null else device.id)
    when {
        // A null response shows the offline text, while a response that is not ok shows its error,
        // or "failed" when that is null.
        resp == null || !resp.ok -> {
            if (resp != null) {
                status.value = ctx.getString(R.string.linked_status_error, resp.error ?: "failed")
            } else {
                status.value = ctx.getString(R.string.linked_status_offline)
            }
            busy.value = false
        }

        else -> {
            refreshGroup(group)
            EntitlementsStore.refresh()
            status.value = ctx.getString(R.string.linked_status_unlinked)
            busy.value = false
        }
    }
}
