/*
 * Turns a ricochet record into a built sweep and reports the outcome through Compose state
 * holders. On success the result goes into builtState. On failure a user-facing message goes into
 * msgState, flagged true. busyState is only ever set to false here, on both paths.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.RejectText
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.RicochetSweep
import com.dalvitor.pyblock.data.wallet.UserErrors
import com.dalvitor.pyblock.ui.Haptics

// Builds the sweep; a build error is shown as an error message.
internal suspend fun buildSweep(
    sweep: RicochetSweep,
    context: Context,
    record: RicochetRecord,
    d: String,
    feeRate: Long,
    builtState: MutableState<RicochetSweep.Built?>,
    msgState: MutableState<Pair<String, Boolean>?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // When build throws, builtState is left untouched, so an earlier built sweep stays in
        // place.
        val b = sweep.build(context, record, d, feeRate)
        builtState.value = b
    } catch (e: Exception) {
        Haptics.error()
        val cls = UserErrors.className(e)
        val msg = when {
            // The match is on the exception's class name, so any class with Insufficient in its
            // name gets the dust message, even before the rejection case is checked.
            cls.contains("Insufficient", ignoreCase = true) ->
                context.getString(R.string.ric_sweep_dust)
            e is PublicBroadcast.RejectedException ->
                RejectText.text(context, e.reason)
            else ->
                UserErrors.ownMessage(e)
                    ?: context.getString(R.string.wallet_error_unexpected, cls)
        }
        msgState.value = msg to true
    }
    // This sits outside the try so busy clears after either outcome.
    busyState.value = false
}
