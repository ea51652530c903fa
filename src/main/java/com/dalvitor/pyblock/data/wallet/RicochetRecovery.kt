package com.dalvitor.pyblock.data.wallet

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Re-feeds the remaining raw hexes of a ricochet, starting at `failedAtTx`
 * (the failed leg), in order. Never re-crafts anything: this is a pure
 * resubmit of the raw bytes already stored on the [RicochetRecord].
 *
 * Returns `null` once every remaining tx was accepted (the record is then
 * marked complete), otherwise the [Failure] of the first leg that was not
 * accepted (the record is then marked failed at that leg).
 */
object RicochetRecovery {
    data class Failure(val atTx: Int, val rejection: String?)

    suspend fun rebroadcast(
        ctx: Context,
        auth: SpendAuthorization.Token,
        record: RicochetRecord,
    ): Failure? {
        /**
         * Authorization is checked before any leg is submitted.
         */
        SpendAuthorization.require(auth, SpendAuthorization.Purpose.ONCHAIN)
        /**
         * Without stored raw hexes nothing is submitted and the history is left untouched.
         */
        val raws = record.rawTxs ?: return Failure(record.failedAtTx ?: 0, null)
        /**
         * A null failedAtTx restarts from the first leg; an index at or past the end skips the
         * loop and marks the record complete.
         */
        var i = record.failedAtTx ?: 0
        while (i < raws.size) {
            when (val r = PublicBroadcast.submit(raws[i])) {
                PublicBroadcast.Outcome.Accepted -> {}
                is PublicBroadcast.Outcome.Rejected -> {
                    RicochetHistory.markFailed(ctx, record.id, i, r.reason)
                    return Failure(i, r.reason)
                }
                // An unreachable endpoint is recorded like a rejection with no reason.
                PublicBroadcast.Outcome.Unreachable -> {
                    RicochetHistory.markFailed(ctx, record.id, i, null)
                    return Failure(i, null)
                }
            }
            // Pause between legs, but not after the last one.
            if (i < raws.size - 1) delay(1_500)
            i++
        }
        RicochetHistory.markComplete(ctx, record.id)
        return null
    }
}
