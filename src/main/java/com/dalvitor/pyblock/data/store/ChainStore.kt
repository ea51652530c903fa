package com.dalvitor.pyblock.data.store

import com.dalvitor.pyblock.data.chain.ChainTags

/** The chain this app runs on, as other surfaces name it. */
object ChainStore {
    /** The bare chain code sent on the wire (`btc`). */
    val wire: String get() = ChainTags.OWN
}
