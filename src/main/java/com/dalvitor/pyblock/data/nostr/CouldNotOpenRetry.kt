/*
 * Waits a delay worked out from asked and t, then claims the slot's deferred entries and asks for
 * a resend of the one picked, unless shredding is done or nothing is picked.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.coroutines.delay

/** After the ask delay, asks for a resend of one deferred message of the slot, if one is still picked. */
internal class CouldNotOpenRetry(
    private val asked: Long?,
    private val t: Long,
    private val client: NostrClient,
    private val slot: String,
    private val peer: String,
    private val senderDm: String,
) {
    suspend operator fun invoke() {
        // askDelay's result is taken as seconds.
        delay(DmFsReset.askDelay(asked, t) * 1000L)
        // Removing claims the entries, so a later retry for this slot stops here.
        val due = client.deferredAsk.remove(slot) ?: return
        if (ChatShred.isDone()) return
        val again = DmFsReset.pickDeferred(
            due.map { it.rumorId to it.at },
            client.receivedTimes(peer),
        ) { DmFs.wasOpened(client.ctx, it, client.now()) }
        if (again == null) {
            DmFsDiag.log("asks to ${DmFsDiag.p8(senderDm)}: ${due.size} arrived meanwhile " +
                "(opened or sent again), no ask")
            return
        }
        val item = due.first { it.rumorId == again.first }
        client.askResend(item.peer, item.senderDm, item.rumorId, item.via)
    }
}
