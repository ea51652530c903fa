/*
 * Commits a restored PayNym identity and syncs the screen state: a declined prompt changes
 * nothing, success reloads the code and clears restore and reveal state, and a failed write only
 * sets restoreErr, leaving pending as it was.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

// After vault confirmation, imports the pending identity and resets the restore state;
// reports a write failure otherwise.
suspend fun paynymRestoreImport(
    ctx: Context,
    pend: PaymentCode.Identity,
    myCode: MutableState<String>,
    hasIdentity: MutableState<Boolean>,
    unreadable: MutableState<Boolean>,
    identityKey: MutableState<String?>,
    pending: MutableState<PaymentCode.Identity?>,
    restoring: MutableState<Boolean>,
    restoreInput: MutableState<String>,
    revealed: MutableState<Boolean>,
    restoreDone: MutableState<Boolean>,
    restoreErr: MutableState<String?>,
) {
    val ok = VaultConfirm.confirm(ctx.getString(R.string.vault_reason_paynym_restore))
    if (!ok) return
    if (PaymentCode.importIdentity(ctx, pend)) {
        Haptics.success()
        // myCode is read after the import, so it reflects the newly stored identity.
        myCode.value = PaymentCode.myCode(ctx); hasIdentity.value = true; unreadable.value = false
        // Clearing identityKey and revealed hides any key shown for the previous identity.
        identityKey.value = null; pending.value = null; restoring.value = false; restoreInput.value = ""; revealed.value = false
        restoreDone.value = true
    } else { Haptics.error(); restoreErr.value = ctx.getString(R.string.pnym_id_write_failed) }
}
