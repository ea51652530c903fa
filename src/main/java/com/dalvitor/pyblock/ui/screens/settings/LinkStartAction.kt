/*
 * Builds a click handler that asks ProRepo for a new link code and writes the outcome into Compose
 * state owned by the caller. Each call launches a coroutine in the given scope, so that scope
 * decides when the request is cancelled.
 */
package com.dalvitor.pyblock.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.ProRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LinkStartAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val code: MutableState<String?>,
    private val remaining: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // busy stays true for the whole suspending request and is cleared only after whichever
            // branch runs.
            busy.value = true
            status.value = null
            val resp = ProRepo.linkStart()
            if (resp != null && resp.ok) {
                code.value = resp.code
                // expiresIn is copied as-is into remaining, so a response with expiresIn 300 sets
                // remaining to 300.
                remaining.intValue = resp.expiresIn
            } else if (resp != null) {
                status.value = context.getString(R.string.linked_status_error, resp.error ?: "server error")
            } else {
                status.value = context.getString(R.string.linked_status_offline)
            }
            busy.value = false
        }
    }
}
