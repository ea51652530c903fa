/*
 * Packs everything a sweep build needs, including a fee rate fixed at construction, into a
 * no-argument function for a UI callback. Invoking it passes the fields to launchSweepBuild.
 * errState travels along with the other state holders.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.RicochetSweep
import kotlinx.coroutines.CoroutineScope

internal class SweepBuildAction(
    val scope: CoroutineScope,
    val builtState: MutableState<RicochetSweep.Built?>,
    val msgState: MutableState<Pair<String, Boolean>?>,
    val busyState: MutableState<Boolean>,
    val sweep: RicochetSweep,
    val context: Context,
    val record: RicochetRecord,
    val feeRate: Long,
    val errState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // feeRate is a val read on each call, so using a new fee rate needs a new instance.
        launchSweepBuild(
            scope = scope,
            builtState = builtState,
            msgState = msgState,
            busyState = busyState,
            sweep = sweep,
            context = context,
            record = record,
            feeRate = feeRate,
            errState = errState,
        )
    }
}
