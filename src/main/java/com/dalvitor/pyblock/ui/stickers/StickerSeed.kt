package com.dalvitor.pyblock.ui.stickers

import android.content.Context
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.nostr.Nostr

object StickerSeed {
    @Volatile private var cached: String? = null

    /** The robot seed for my own stickers — my payment code, falling back to my bare pubkey hex
     *  before the code exists; cached once available so each sticker draw stays cheap. */
    fun mine(ctx: Context): String {
        cached?.let { return it }
        // A failure in either lookup counts as empty, so this never throws.
        val payCode = runCatching { PaymentCode.myCode(ctx) }.getOrNull().orEmpty()
        val code = payCode
            .ifEmpty { runCatching { Nostr.pubkeyHex(ctx) }.getOrNull().orEmpty() }
        // Only the payment code is cached; a pubkey fallback or empty seed is not, so the next draw tries again.
        if (payCode.isNotEmpty()) cached = payCode
        return code
    }
}
