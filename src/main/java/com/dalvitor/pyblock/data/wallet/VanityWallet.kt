package com.dalvitor.pyblock.data.wallet

import kotlinx.serialization.Serializable

/**
 * A single-key wallet the app holds: its P2PKH [address] and how its key is encoded ([compressed]). The key itself
 * lives apart, in [WalletStore]'s sealed key store. [birthday] is the block height its compact-filter scan starts
 * from; [cachedTip] the last chain tip its node reached.
 */
@Serializable
data class VanityWallet(
    val id: String,
    val label: String,
    val address: String,
    val compressed: Boolean = true,
    val birthday: Int = CbfCheckpoints.EARLIEST,
    /** Public key hex checked against the key and the address when the wallet was made. */
    val loaderPubkeyHex: String? = null,
    val cachedTip: Int = 0,
    val createdAt: Long = System.currentTimeMillis() / 1000,
)
