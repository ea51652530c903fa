package com.dalvitor.pyblock.data.wallet

/** What a move of coins into a new vanity address covers. */
sealed class MoveMarker {
    /** Only the coins of the wallet holding [address]: the key that was scanned again. */
    data class SingleKey(val address: String) : MoveMarker()
}
