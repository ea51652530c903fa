/*
 * Asks for spend authorization, then broadcasts a transaction and reports progress, txid and
 * failure through Compose state owned by the caller. If authorize returns null, it returns before
 * touching any state. Otherwise broadcasting stays true until the finally block, and every failure
 * path sets error and fires an error haptic.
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

internal suspend fun broadcastTransaction(
    ctx: Context, b64: String,
    broadcasting: MutableState<Boolean>, error: MutableState<String?>,
    txid: MutableState<String>,
) {
    // Require spend authorization before broadcasting.
    val auth = VaultConfirm.authorize(
        ctx.getString(R.string.spend_reason_broadcast),
        SpendAuthorization.Purpose.ONCHAIN,
    ) ?: return
    broadcasting.value = true
    error.value = null
    try {
        val t = AirGapSigner.broadcast(ctx, auth, b64)
        txid.value = t
        Haptics.sent()
    } catch (e: AirGapSigner.AirGapException) {
        Haptics.error(); error.value = e.message(ctx)
    } catch (e: PublicBroadcast.RejectedException) {
        Haptics.error(); error.value = e.message
    } catch (e: Exception) {
        // Any other exception shows a generic message rather than its own text.
        Haptics.error(); error.value = ctx.getString(R.string.ag_err_broadcast)
    } finally { broadcasting.value = false }
}
