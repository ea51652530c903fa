package com.dalvitor.pyblock.data.wallet

/**
 * The coin-eligibility policy in one place, so the refusal is *identical* at every
 * call site rather than re-derived (and drifting) at each one.
 *
 * Two reasons a coin is off-limits:
 * - **frozen**: left out of selected spends;
 * - **immature**: a coinbase coin under [COINBASE_MATURITY] confirmations.
 */
object CoinMaturity {

    /** Confirmations a coinbase coin needs before it may be spent. Block units. */
    const val COINBASE_MATURITY: Int = 100

    enum class Refusal { FROZEN, IMMATURE }

    /**
     * Confirmations of a coin, in block units: `tip − height + 1`.
     *
     * A null height reports 0 confirmations; a height above [tip] reports 1.
     */
    fun confirmations(height: Int?, tip: Int): Int =
        when {
            // A coin with no height reports 0, below any maturity threshold.
            height == null -> 0
            // A coin in the tip block counts as 1. For example, height 100 and tip 199 give 100
            // confirmations, the first count at which a coinbase stops being immature.
            tip >= height -> (tip - height) + 1
            else -> 1
        }

    /**
     * Whether a listed coin is coinbase and below maturity. Only a coinbase can be
     * immature; everything else is usable. A coinbase with a *null* [height] is
     * **also** immature.
     */
    fun isImmature(isCoinbase: Boolean, height: Int?, tip: Int): Boolean =
        isCoinbase && (height == null || confirmations(height, tip) < COINBASE_MATURITY)

    /**
     * Why a draft touching these coins is refused, or null. [selected] is the coins the
     * draft spends. Frozen is checked before immature.
     */
    fun refusal(
        selected: Collection<String>,
        frozen: Set<String>,
        immature: Set<String>,
    ): Refusal? =
        when {
            // Frozen wins: a draft spending both a frozen and an immature coin reports FROZEN,
            // never IMMATURE.
            selected.any { it in frozen } -> Refusal.FROZEN
            // An empty selection matches neither check and returns null.
            selected.any { it in immature } -> Refusal.IMMATURE
            else -> null
        }

    /** The coins in [live] that are off-limits and must not be pre-checked. */
    fun locked(live: Collection<String>, frozen: Set<String>, immature: Set<String>): Set<String> =
        live.filterTo(LinkedHashSet()) { it in frozen || it in immature }

    /** True when a draft spends none of the immature coins. */
    fun spendsNone(inputs: Collection<String>, immature: Set<String>): Boolean =
        inputs.none { it in immature }
}
