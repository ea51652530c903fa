/*
 * Wraps unlinking one device as a no-argument click handler. The device, scope and Compose state
 * it writes are all captured when the handler is constructed. Each call launches a coroutine that
 * sends either a null id or the device id to ProRepo. It then either shows an error, or refreshes
 * group and entitlement data before showing the unlinked message.
 */
package com.dalvitor.pyblock.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.AccountStatus
import com.dalvitor.pyblock.data.model.LinkedDevice
import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.data.store.EntitlementsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnlinkDeviceAction(
    private val scope: CoroutineScope,
    private val device: LinkedDevice,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val group: MutableState<AccountStatus?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            // Clearing status before the request keeps an earlier message from lingering while
            // this one runs.
            status.value = null
            // This device unlinks itself with a null id; other devices are revoked by id.
            val resp = ProRepo.unlinkDevice(if (device.thisDevice) null else device.id)
            when {
                resp == null || !resp.ok -> {
                    if (resp != null) {
                        status.value =
                            context.getString(R.string.linked_status_error, resp.error ?: "failed")
                    } else {
                        status.value = context.getString(R.string.linked_status_offline)
                    }
                    busy.value = false
                }
                else -> {
                    // The group refresh and the entitlements refresh run one after the other, so
                    // the unlinked message is set only after both calls return.
                    refreshGroup(group)
                    EntitlementsStore.refresh()
                    status.value = context.getString(R.string.linked_status_unlinked)
                    busy.value = false
                }
            }
        }
    }
}
