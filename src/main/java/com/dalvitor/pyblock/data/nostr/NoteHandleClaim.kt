package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.perks.Nip05Resolver
import kotlinx.coroutines.flow.update

// Resolve the claimed NIP-05 name and record whether it points back at the pubkey,
// unless the claim changed while the lookup was running.
internal suspend fun NostrClient.noteHandleClaim(name: String, pubkey: String) {
    val ok = Nip05Resolver.pubkey(name)
    // A newer claim may have replaced this name during the lookup, making this result stale.
    if (handleClaims[pubkey] != name) return
    _state.update {
        // A mismatch or a failed lookup removes any earlier verified entry.
        it.copy(verifiedHandles = if (ok == pubkey) it.verifiedHandles + (pubkey to name) else it.verifiedHandles - pubkey)
    }
}
