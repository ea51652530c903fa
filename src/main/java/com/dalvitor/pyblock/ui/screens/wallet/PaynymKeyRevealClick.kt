/*
 * Wraps the reveal flow as a no-argument callback for anything expecting () -> Unit; each invoke
 * starts its own coroutine, so repeated clicks can run overlapping reveals.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler: starts the vault-confirmed reveal of the PayNym identity key.
class PaynymKeyRevealClick(
    val scope: CoroutineScope,
    val context: Context,
    val unreadable: MutableState<Boolean>,
    val identityKey: MutableState<String?>,
    val revealed: MutableState<Boolean>,
    val myCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once, while the vault prompt runs later.
        scope.launch {
            paynymKeyReveal(
                ctx = context,
                unreadable = unreadable,
                identityKey = identityKey,
                revealed = revealed,
                myCode = myCode,
            )
        }
    }
}
