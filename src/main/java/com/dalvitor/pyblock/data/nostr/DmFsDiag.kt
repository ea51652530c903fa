package com.dalvitor.pyblock.data.nostr

// Diagnostic logging for the DmFs receive path; log does nothing with the message.
object DmFsDiag {
    const val TAG = "DmFs"
    /**
     * Cuts ids to 8 characters for logs; null prints as "-".
     */
    fun p8(s: String?): String = s?.take(8) ?: "-"

    /**
     * A missing header prints "-" for dh and -1 for pn and n.
     */
    fun rx(source: String, wrapId: String?, rumorId: String, sender: String, h: DmFs.Header?, outcome: String) {
        log("rx src=$source wrap=${p8(wrapId)} rumor=${p8(rumorId)} from=${p8(sender)} " +
            "dh=${p8(h?.dh)} pn=${h?.pn ?: -1} n=${h?.n ?: -1} -> $outcome")
    }

    fun log(msg: String) = Unit
}
