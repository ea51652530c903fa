/*
 * Requests a new link code from ProRepo and writes the result into caller-owned state. On success
 * it stores the code and its expiry; otherwise it shows a status message. It suspends, so the
 * caller picks the coroutine.
 */
package com.dalvitor.pyblock.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.ProRepo

internal suspend fun runLinkStart(
    ctx: Context,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    code: MutableState<String?>,
    remaining: MutableIntState,
) {
    busy.value = true
    status.value = null
    val resp = ProRepo.linkStart()
    when {
        resp != null && resp.ok -> {
            code.value = resp.code
            remaining.intValue = resp.expiresIn
            busy.value = false
        }
        // A non-null response that is not ok shows its error text, or "server error" when that is
        // null. A null response falls through to the offline message.
        resp != null -> {
            status.value = ctx.getString(R.string.linked_status_error, resp.error ?: "server error")
            busy.value = false
        }
        else -> {
            status.value = ctx.getString(R.string.linked_status_offline)
            busy.value = false
        }
    }
}
