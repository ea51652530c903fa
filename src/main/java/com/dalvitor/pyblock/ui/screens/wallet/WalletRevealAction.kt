/*
 * Starts a key reveal unless one is already running: busy is set before confirmAndReveal launches
 * and is cleared on completion, whether the reveal succeeds, fails or is cancelled.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.VanityWallet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun WalletRevealAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,

    w: VanityWallet, revealed: MutableState<String?>,
) {
    // La clé n'est affichée qu'après confirmation (biométrie/PIN).
    if (!busy.value) {
        busy.value = true
        scope.launch { confirmAndReveal(
            ctx, w, revealed) }.invokeOnCompletion { busy.value = false }
    }
}
