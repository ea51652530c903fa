/*
 * Asks for spend authorization, then signs a transaction and writes the signed result or an error
 * message into Compose state owned by the caller. If authorize returns null, it returns without
 * changing any state.
 */
package com.dalvitor.pyblock.ui.screens.airgap

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.AirGapSigner
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

internal suspend fun signTransaction(
    ctx: Context, b64: String,
    signedB64: MutableState<String?>, error: MutableState<String?>,
) {
    // Require spend authorization before signing.
    val auth = VaultConfirm.authorize(
        ctx.getString(R.string.vault_reason_sign), SpendAuthorization.Purpose.ONCHAIN,
    ) ?: return
    try {
        signedB64.value = AirGapSigner.sign(ctx, auth, b64)
        // Error is cleared only after signing succeeds, so a failed attempt keeps the previous
        // signedB64 and replaces the error.
        error.value = null
        Haptics.sent()
    } catch (e: AirGapSigner.AirGapException) {
        Haptics.error(); error.value = e.message(ctx)
    } catch (e: PublicBroadcast.RejectedException) {
        Haptics.error(); error.value = e.message
    } catch (e: Exception) {
        // Unrecognized exceptions get a generic signing message.
        Haptics.error(); error.value = ctx.getString(R.string.ag_err_sign)
    }
}
