package com.dalvitor.pyblock.data.wallet

/**
 * The stuck-send decision, kept separate from the store and the UI.
 *
 * A sent txid is evicted from the local "still propagating" set only once
 * nothing has recognized it for [UNKNOWN_GRACE_MS].
 */
object StuckSendPolicy {

    /** How long "nobody recognizes it" must persist before eviction. */
    const val UNKNOWN_GRACE_MS: Long = 30 * 60 * 1000L

    /**
     * The check's combined answer. [UNKNOWN] is itself a definite answer ("every
     * asked explorer says it is unknown"), distinct from "could not ask" (null):
     * it is the only state from which the grace window may start.
     */
    enum class Explorer { IN_MEMPOOL, CONFIRMED, UNKNOWN }

    /** What to record and do for the currently observed [Explorer] combined answer. */
    sealed class Decision {
        /** Seen on-network or confirmed: clear any started grace clock, keep. */
        object Known : Decision()

        /** Definitively unknown and no clock running: start the grace from now. */
        data class StartClock(val sinceMs: Long) : Decision()

        /** Definitively unknown and the clock is out: evict. */
        object Evict : Decision()

        /**
         * Keep, recording nothing. Covers a could-not-ask answer ([Explorer] null)
         * and a clock that has not yet elapsed, so a gap can neither extend a
         * stuck send's life nor expire its clock.
         */
        object Wait : Decision()
    }

    /**
     * A send tracked from [unknownSinceMs] is evicted only once [nowMs] reaches
     * the grace window since then, and a sighting at any moment clears any
     * started clock. A clock start in the future restarts the clock.
     */
    fun decide(status: Explorer?, unknownSinceMs: Long?, nowMs: Long): Decision =
        when (status) {
            // The caller must drop any recorded start here, so a later UNKNOWN begins a fresh full
            // window.
            Explorer.IN_MEMPOOL, Explorer.CONFIRMED -> Decision.Known
            Explorer.UNKNOWN ->
                if (unknownSinceMs == null || unknownSinceMs > nowMs) {
                    Decision.StartClock(nowMs)
                } else if (nowMs - unknownSinceMs >= UNKNOWN_GRACE_MS) {
                    Decision.Evict
                } else {
                    Decision.Wait
                }
            // Could not ask: never start the clock.
            null -> Decision.Wait
        }

    /**
     * Combines the per-explorer answers for one txid into the cross-explorer
     * answer.
     *
     * @return [Explorer.CONFIRMED]/[Explorer.IN_MEMPOOL] on any "known"; else
     *   [Explorer.UNKNOWN] only when at least two explorers were asked and every
     *   one says unknown; else null ("could not reach enough explorers").
     */
    fun combine(answers: List<Explorer?>): Explorer? = when {
        // CONFIRMED is checked first so it outranks another explorer still reporting the mempool.
        answers.any { it == Explorer.CONFIRMED } -> Explorer.CONFIRMED
        answers.any { it == Explorer.IN_MEMPOOL } -> Explorer.IN_MEMPOOL
        // Any null blocks UNKNOWN: [UNKNOWN, null], a lone [UNKNOWN] and an empty list all give
        // null.
        answers.size >= 2 && answers.all { it == Explorer.UNKNOWN } -> Explorer.UNKNOWN
        else -> null
    }

    enum class Last { KEEP, RELEASE, WAIT }

    /**
     * What to do with the recorded raw once the stuck-send rebroadcast has
     * resolved: keep it after acceptance, release it after a definitive
     * rejection, and wait when no endpoint could be reached.
     */
    fun afterRebroadcast(outcome: PublicBroadcast.Outcome): Last = when (outcome) {
        is PublicBroadcast.Outcome.Rejected -> Last.RELEASE
        // With no else branch this when is exhaustive, so a new outcome must be given a decision
        // here.
        PublicBroadcast.Outcome.Accepted -> Last.KEEP
        PublicBroadcast.Outcome.Unreachable -> Last.WAIT
    }
}
