package com.dalvitor.pyblock.data.nostr

/** Expires old DM files once the relay socket has opened. */
internal class ExpireOldOnOpen(private val client: NostrClient) {
    suspend operator fun invoke() {
        // Runs in the caller's coroutine; a failure from expireOld propagates to it.
        DmFs.expireOld(client.ctx)
    }
}
