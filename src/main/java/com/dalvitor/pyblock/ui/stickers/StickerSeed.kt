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
        val code = runCatching { PaymentCode.myCode(ctx) }.getOrNull().orEmpty()
            .ifEmpty { runCatching { Nostr.pubkeyHex(ctx) }.getOrNull().orEmpty() }
        // An empty seed is not cached, so the next draw tries again.
        if (code.isNotEmpty()) cached = code
        return code
    }
}
