package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.chain.ChainTags

/** Recognizes control frames sent over the chat channel; they are not chat messages. */
object ChatControl {
    fun isControl(text: String): Boolean {
        // Leading and trailing whitespace are ignored. Any one match keeps the text out of chat.
        val s = text.trim()
        return s.startsWith("pyblock:read?") ||
            s.startsWith("pyblock:dmprekey?ev=") ||
            DmFsReset.isControl(s) ||
            s.startsWith("pyblock:dmkey?ev=") ||
            PayJoin.looksLikePayJoin(s) ||
            s.startsWith("pyblock:hello?") ||
            ChainTags.isForeignReceipt(s)
    }
}
