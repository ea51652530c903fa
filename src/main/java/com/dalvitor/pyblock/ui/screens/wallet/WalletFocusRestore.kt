package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.wallet.VanityWallet

/**
 * Focus reconciliation on send-screen teardown.
 *
 * Refocuses the wallet the screen was entered from ([fromWalletId]) if it still exists;
 * otherwise clears any focus that is still set.
 */
private class WalletFocusRestore(
    private val fromWalletId: String?,
    private val vm: WalletViewModel,
    private val focusedIdState: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        // Looked up by id in the current list, so a wallet removed meanwhile is not refocused, and
        // unfocus runs only while something is focused.
        val orig = fromWalletId?.let { id -> vm.wallets.value.firstOrNull { it.id == id } }
        if (orig != null) {
            vm.focus(orig)
        } else if (focusedIdState.value != null) {
            vm.unfocus()
        }
    }
}
