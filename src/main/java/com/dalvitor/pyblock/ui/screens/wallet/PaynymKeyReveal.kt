/*
 * Updates Compose state for the PayNym key reveal; a declined vault prompt returns before any
 * state changes.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

// After vault confirmation, reads the identity key; flags it as unreadable when that fails.
suspend fun paynymKeyReveal(
    ctx: Context,
    unreadable: MutableState<Boolean>,
    identityKey: MutableState<String?>,
    revealed: MutableState<Boolean>,
    myCode: MutableState<String>,
) {
    val ok = VaultConfirm.confirm(ctx.getString(R.string.vault_reason_paynym_key))
    if (!ok) return
    // runCatching maps any exception from the read to null, so a throw and a null key both reach
    // the unreadable branch.
    val key = runCatching { PaymentCode.myIdentityKey(ctx) }.getOrNull()
    // myCode is loaded only when still empty.
    if (key != null) { identityKey.value = key; revealed.value = true; if (myCode.value.isEmpty()) myCode.value = PaymentCode.myCode(ctx) }
    else { Haptics.error(); unreadable.value = true }
}
