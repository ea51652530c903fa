package com.dalvitor.pyblock.data.net

import java.util.concurrent.CancellationException

/**
 * One pass over the queue, oldest first. Sending is a suspending function
 * handed in, which keeps the network out of this file.
 */
class ModerationSender(
    private val queue: ModerationQueue,
    private val send: suspend (ModerationItem) -> Int,
    private val log: (String) -> Unit = {},
) {
    /** @return how many went through, and how many have not yet. */
    suspend fun pass(): Pass {
        // Expire first, so items past their age are never sent.
        queue.expire().forEach {
            log("gave up ${it.short_()}: not delivered in 30 days (${it.tries} tries)")
        }
        var sent = 0
        for (item in queue.pending()) {
            var status: Int
            var reason: String? = null
            try {
                status = send(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // -1 is not a real HTTP status, so outcome() maps it to RETRY.
                status = -1
                reason = e::class.java.simpleName
            }
            when (ModerationQueue.outcome(status)) {
                ModerationQueue.Outcome.SENT -> {
                    queue.remove(item); sent++
                    log("sent ${item.short_()} ($status)")
                }
                // Refused by the server: sending it again would not change
                // the answer.
                ModerationQueue.Outcome.REJECTED -> {
                    queue.remove(item)
                    log("refused ${item.short_()} ($status): dropped")
                }
                ModerationQueue.Outcome.RETRY -> {
                    queue.failed(item)
                    val why = reason ?: if (status == -1) "no route" else "status $status"
                    // item.tries comes from the snapshot, so +1 matches the count failed() just
                    // stored.
                    log("kept ${item.short_()}: $why (try ${item.tries + 1})")
                    // No answer at all: end this pass.
                    if (status == -1) return Pass(sent, queue.size)
                }
            }
        }
        // left includes items kept for retry.
        return Pass(sent, queue.size)
    }

    data class Pass(val sent: Int, val left: Int)
}
