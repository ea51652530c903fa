package com.dalvitor.pyblock.data.nostr

/** Persist a per-contact snapshot to the archive. */
internal fun NostrClient.saveSnapshot(snapshot: Map<String, List<DMMessage>>): Boolean =
    DMArchive.save(ctx, snapshot)
