/*
 * Packages the wallet home screen's inputs as one object that can be called like a two-argument
 * function. The view model, wallets, callbacks and three flag values are fixed when the object is
 * built. Each call then adds only the composer and an int flag.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composer
import com.dalvitor.pyblock.data.wallet.VanityWallet

/** Composable content slot: forwards the view model, wallets, callbacks and flags, together with the composer and
 *  change flags, to [walletHomeContent]. */
internal class WalletHomeContent(
    private val model: WalletViewModel,
    private val wallets: List<VanityWallet>,
    private val onSharePubkey: () -> Unit,
    private val onShowAllWif: () -> Unit,
    private val onWalReceive: () -> Unit,
    private val onFlip: () -> Unit,
    private val onPromptChange: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onSetPInMessage: () -> Unit,
    private val onSendBill: () -> Unit,
    private val onReceiveGift: () -> Unit,
    private val onExtractDuo: () -> Unit,
    private val onSend: (com.dalvitor.pyblock.data.wallet.RicochetRecord) -> Unit,
    private val onBroadcastTx: () -> Unit,
    private val changedFlags: Int, private val changedFlags1: Int, private val defaultFlags: Int,
) : Function2<Composer, Int, Any> {
    /**
     * Values are passed in constructor order, then the per-call composer and flag. Changing any
     * captured value therefore requires building a new instance.
     */
    override fun invoke(p1: Composer, p2: Int): Any =
        walletHomeContent(
            model, wallets, onSharePubkey, onShowAllWif, onWalReceive,
            onFlip, onPromptChange, onOpenSettings, onSetPInMessage,
            onSendBill, onReceiveGift, onExtractDuo, onSend,
            onBroadcastTx, changedFlags, changedFlags1, defaultFlags, p1, p2,
        )
}
