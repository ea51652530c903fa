/*
 * Submits the typed link code to ProRepo and writes the result into caller-owned Compose state. It
 * suspends, so the caller picks the coroutine. On success it shows the device count, leaves entry
 * mode, clears the draft, then refreshes entitlements and the group.
 */
package com.dalvitor.pyblock.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.AccountStatus
import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.data.store.EntitlementsStore

internal suspend fun runLinkClaim(
    ctx: Context,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    draft: MutableState<String>,
    entering: MutableState<Boolean>,
    group: MutableState<AccountStatus?>,
) {
    busy.value = true
    status.value = null
    // draft.value is sent exactly as typed, with no trimming.
    val resp = ProRepo.linkClaim(draft.value)
    when {
        resp == null || !resp.ok -> {
            if (resp != null) {
                status.value = ctx.getString(R.string.linked_status_error, resp.error ?: "rejected")
            } else {
                status.value = ctx.getString(R.string.linked_status_offline)
            }
            busy.value = false
        }

        else -> {
            val n = resp.devices
            status.value = ctx.getString(R.string.linked_status_linked, n)
            entering.value = false
            // The draft is cleared only on success, so after a rejection or offline result the
            // typed code is still there to retry.
            draft.value = ""
            EntitlementsStore.refresh()
            refreshGroup(group)
            busy.value = false
        }
    }
}
