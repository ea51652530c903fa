package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.chain.ChainTags
import java.util.UUID

/**
 * Holds no mutable state, so these helpers can be called from any thread; handshake detection
 * depends entirely on ChainTags.payjoinNamespace.
 */
object PayJoin {

    const val VERSION = 1

    /** A random UUID as 32 lowercase hex characters, without dashes. */
    fun newSessionId(): String = UUID.randomUUID().toString().replace("-", "").lowercase()

    /** True iff this DM content is a PayJoin handshake part. */
    fun looksLikePayJoin(content: String): Boolean = ChainTags.payjoinNamespace(content) != null

    /** Lowercases, turns spaces into underscores, keeps only `[a-z0-9_-]` and caps the result at
     *  40 characters; an empty result becomes "unknown". */
    fun slug(s: String): String =
        s.lowercase().replace(' ', '_').filter { it in "abcdefghijklmnopqrstuvwxyz0123456789_-" }.ifEmpty { "unknown" }.take(40)

    /** Upper bound on the additional fee a PayJoin may add, in sats. */
    const val MAX_ADDITIONAL_FEE_SATS = 1000L
}
