package com.dalvitor.pyblock.data.mesh

/**
 * Feed a received control message into [MeshTxRelay]. Any failure while
 * handling it is swallowed.
 */
internal suspend fun relayReceive(peer: String, ctl: MeshTxWire.Ctl) {
    // runCatching also catches CancellationException, so cancellation stops here.
    runCatching { MeshTxRelay.handle(peer, ctl) }
}
