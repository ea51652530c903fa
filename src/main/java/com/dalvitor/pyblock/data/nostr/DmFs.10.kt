package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.crypto.DmRatchet

class DmFs {

    // --- data types ----------------------------------------------------------------------------

    /** The outcome of opening a message, with its text when there is one. */
    data class OpenResult(val text: String?, val outcome: String)

    /** Ratchet state for one peer. */
    class Session(
        val st: DmRatchet.State,
        var x3dh: Triple<String, String, String>?,
        var answered: Boolean,
        var at: Long,
        val ek0: String? = null,
        val peerSpk: String? = x3dh?.third,                   // defaults to the third element of the X3DH triple
        var rxAt: Long = if (answered) at else 0L,            // defaults to `at` once the session is answered
        val born: Long = 0L,
        val ska: MutableMap<String, Long> = mutableMapOf(),
    )

    /** A pending rumor with its sender, timestamp, kind, tags and text. */
    data class PendingRumor(
        val id: String,
        val sender: String,
        val at: Long,
        val kind: Int,
        val tags: List<List<String>>,
        val text: String,
    )

    /** A prekey with its owner, creation time and expiry. */
    data class Prekey(
        val owner: String, val spk: String,
        val createdAt: Long, val expiresAt: Long,
    )

    /** Per-peer timestamps. */
    data class PeerMeta(
        val deletedAt: Long = 0,
        val deadAt: Long = 0,
        val staleAt: Long = 0,
        val resetAt: Long = 0,
    )

    /** The last accepted publish and the retry state after rejections. */
    data class PublishState(
        val okId: String? = null,
        val okAt: Long = 0L,
        val failures: Int = 0,
        val nextAt: Long = 0L,
    )

    /** Decides when an event is (re)published and backs off after rejections. */
    object Publisher {
        const val DAY = 24 * 3600L

        /**
         * Publishes when the event differs from the last accepted one or that acceptance is at
         * least a day old, but never before nextAt.
         */
        fun shouldPublish(st: PublishState, evId: String, now: Long): Boolean =
            ((st.okId != evId) || (now - st.okAt >= DAY)) && now >= st.nextAt

        /**
         * Builds a fresh state, so failures and nextAt both return to zero.
         */
        fun onOk(st: PublishState, evId: String, now: Long): PublishState =
            PublishState(okId = evId, okAt = now)

        fun onRejected(st: PublishState, now: Long): PublishState {
            val f = st.failures + 1
            // Clearing okId makes the same event eligible again once nextAt passes. Delays run 60,
            // 120, 240 seconds and so on, reaching the 3600-second cap from the seventh failure
            // on.
            return st.copy(okId = null, failures = f, nextAt = now + backoff(f))
        }

        /**
         * Allows an immediate republish but keeps the failure count, so a later rejection still
         * backs off from it.
         */
        fun onMissing(st: PublishState): PublishState = st.copy(okId = null, nextAt = 0)

        /** First retry after a minute, doubling up to an hour. */
        fun backoff(failures: Int): Long =
            minOf(3600L, 60L shl (failures - 1).coerceIn(0, 6))
    }

    /** Messages to resend, the stale value, and whether to publish a fresh prekey. */
    data class ResetResult(val resend: List<Pair<String, Long>>, val stale: Long, val freshPrekey: Boolean)

    /** Outbound send routing decision. */
    enum class SendPlan { USE, NEW_SESSION, PLAIN }
}
