package com.dalvitor.pyblock.push

import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.nostr.DmFs

/**
 * Push decisions for incoming DMs.
 *
 * Chain receipt cards ([ChainTags]) still notify.
 */
object DmPushRules {

    /** How a gift wrap is opened (see [DmFs.isRatchet]). */
    enum class WrapAction { OPEN, OPEN_RATCHET }

    /**
     * Rumors that DmFs flags as ratchet take the ratchet path. All others, including empty tags,
     * open normally.
     */
    fun wrapAction(rumorTags: List<List<String>>): WrapAction =
        if (DmFs.isRatchet(rumorTags)) WrapAction.OPEN_RATCHET else WrapAction.OPEN

    /** Chain receipt card that should surface in thread + DM notifications. */
    fun saysPayment(plain: String): Boolean {
        // Text that doesn't parse as a receipt never counts as a payment.
        val receipt = ChainTags.parseReceipt(plain) ?: return false
        // A parsed receipt still counts only if its chain is shown.
        return ChainTags.receiptShown(receipt.chain)
    }
}
