package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshM4

/** Mesh chat hooks backed by NostrClient and ChatShred. */
internal class NostrBridgeHook(private val client: NostrClient) : Mesh.ChatHook {
    override fun online(): Boolean = client._state.value.connected
    override fun myKeys(): List<String> = listOf(client.myDmPubkey)

    override fun ingestWraps(events: List<String>) {
        for (event in events) {
            // Each wrap is posted as its own task, and a failing event is swallowed so the rest
            // still run.
            client.ingest.execute {
                runCatching { client.handle("""["EVENT","mesh-bridge",$event]""", true, "mesh-bridge", false) }
            }
        }
    }

    override fun dmReady(): Boolean =
        client.wantsConnection && !ChatShred.isDone() && client.myPubkey.isNotEmpty()

    override fun dmSecrets(): List<ByteArray> =
        runCatching { Nostr.allSecretKeys(client.ctx) }.getOrDefault(emptyList())

    override fun isCorrespondent(dmKey: String): Boolean {
        // Falls back to the DM key itself when no identity can be looked up.
        val identity = runCatching { DmKeyDirectory.identityFor(client.ctx, dmKey) }.getOrDefault(dmKey)
        val snapshot = client._state.value
        fun chosen(key: String): Boolean =
            ConversationRules.isKnown(key, snapshot.conversations[key]) { false }
        return ConversationRules.meshCorrespondent(
            snapshot.blockedUsers.contains(identity) || snapshot.blockedUsers.contains(dmKey),
            chosen(identity) || chosen(dmKey),
        )
    }

    override fun ingestMeshWrap(event: String, done: (Boolean) -> Unit) {
        val id = MeshM4.parseStrict(event)?.id
        // done is called exactly once on every path: here, inside the task, or after a rejected
        // post.
        if (ChatShred.isDone() || id == null) { done(false); return }
        val posted = runCatching {
            client.ingest.execute {
                runCatching { client.handle("""["EVENT","mesh",$event]""", true, "mesh", false) }
                // Success means the id reached seen and no shred happened meanwhile.
                done(!ChatShred.isDone() && client.seen.contains(id))
            }
        }.isSuccess
        if (!posted) done(false)
    }

    override fun dmWaiting(): Boolean = !client._state.value.connected && client.unsent.meshWaiting()

    override fun dmNeighbour() {
        client.meshRetry()
    }

    override fun dmLate(wrapId: String, event: String) {
        client.meshLate(wrapId, event)
    }

    override fun bridgeArrived() {
        client.bridgeMeshedAll()
    }
}

/** A neighbour that can carry DMs is in reach while we are offline: hand it the waiting wraps. */
internal fun NostrClient.meshRetry() {
    if (!Mesh.dmCanTry()) return
    for (e in unsent.forMesh()) {
        // Claiming marks the entry in flight, so a second retry doesn't hand it over twice.
        val claimed = unsent.takeFor(e.rumorId, now())?.takeIf { !it.inFlight } ?: continue
        Mesh.dmHandoff(claimed.wrapId, claimed.event) { ok ->
            if (ok && unsent.markMeshed(claimed.wrapId)) setDelivery(claimed.rumorId, Delivery.MESH, SendStatus.SENT)
            else if (!ok) unsent.release(claimed.wrapId)
        }
    }
}

/** The mesh confirmed a wrap after its handoff had timed out: it did reach a relay. */
internal fun NostrClient.meshLate(wrapId: String, event: String) {
    val rumor = unsent.rumorOf(wrapId) ?: return
    if (unsent.markMeshed(wrapId)) setDelivery(rumor, Delivery.MESH, SendStatus.SENT)
    DmFsDiag.log("late mesh delivery of ${DmFsDiag.p8(wrapId)} (${event.length} bytes)")
}

/** A bridge is in reach: give it the wraps the mesh carried, so they reach a relay from there too. */
internal fun NostrClient.bridgeMeshedAll() {
    if (!Mesh.bridgeCanHandoff()) return
    for (e in unsent.meshedForBridge()) {
        Mesh.bridgeHandoff(e.wrapId, e.event) { code ->
            // 0: accepted (or already there); 1: refused for good; null: try again later.
            if (code == 0) { unsent.remove(e.wrapId); setDelivery(e.rumorId, Delivery.OK, SendStatus.SENT) }
            else if (code == 1) { unsent.remove(e.wrapId); setDelivery(e.rumorId, Delivery.FAILED, SendStatus.FAILED) }
        }
    }
}
