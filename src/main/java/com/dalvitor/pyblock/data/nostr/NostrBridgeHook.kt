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
