package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletEvents

/**
 * `AnimatedContent` slot for wallet events: forwards the captured values together with the scope, the current
 * event, the composer and change flags to [animatedEventContent].
 */
internal class WalletEventItemContent(
    private val flipped: String, private val front: MutableState<Boolean>,
    private val ricoAmount: Long, private val ricoJumps: Int,
    private val wallets: List<VanityWallet>, private val autoSize: Boolean,
) : Function4<AnimatedContentScope, WalletEvents.Event, Composer, Int, Any> {
    /**
     * p2 is the event AnimatedContent is showing now. The captured values come first, in the order
     * animatedEventContent declares, then scope, event, composer and flags.
     */
    override fun invoke(
        p1: AnimatedContentScope,
        p2: WalletEvents.Event,
        p3: Composer,
        p4: Int,
    ): Any = animatedEventContent(
        flipped, front, ricoAmount, ricoJumps, wallets,
        autoSize, p1, p2, p3, p4,
    )
}
