package com.dalvitor.pyblock.data.wallet

import java.math.BigDecimal

/**
 * Pure send-amount math for the wallet Send screen.
 *
 * This object has NO Android dependencies on purpose, so it can be unit-tested on the
 * JVM: input discipline, unit conversion, the max/overspend bound, the fee formula, the
 * winning-wallet rule (one wallet funds the send) and the coin-selection-fee bound.
 *
 * Everything works in integer satoshis / vbytes; the BTC representation is a pure
 * string-shaping figure only, never parsed to a float past [parse]. All fee math is
 * overflow-safe (`Math.addExact`/`multiplyExact`) and returns Long.MAX_VALUE on
 * pathological inputs so it can NEVER produce a negative fee.
 */
object SendMath {

    /** Dust threshold in sats. */
    const val DUST_SATS: Long = 546L

    /** Estimated vbytes of a one-input, two-output transaction. */
    const val EST_VBYTES: Long = 226L

    /** Maximum supply, a hard upper sanity bound for any parsed amount. */
    const val MAX_SATS: Long = 2_100_000_000_000_000L

    /** Sats per BTC, the canonical 10^8 (exact integer, never a float). */
    const val SATS_PER_BTC: Long = 100_000_000L

    /** Lower clamp for the custom fee rate (sat/vB). */
    const val FEE_MIN: Long = 1L

    /** Upper clamp for the custom fee rate (sat/vB). */
    const val FEE_MAX: Long = 500L

    // ---- input discipline ----

    /**
     * Strip an in-flight input string to the only characters an amount of [unit] may
     * contain. SATS accepts digits only (capped at 16, small enough that no parse can
     * overflow a Long); BTC accepts at most 9 whole digits plus ONE decimal separator and
     * at most 8 fraction digits (1 sat indivisible). Typing is total — every input maps
     * to a valid prefix.
     */
    fun sanitize(raw: String, unit: Unit): String {
        return when (unit) {
            Unit.SATS -> raw.filter { it.isDigit() }.take(16)
            Unit.BTC -> {
                val sb = StringBuilder()
                var sawSep = false
                var frac = 0
                for (c in raw) {
                    when {
                        c.isDigit() -> {
                            if (!sawSep) {
                                // Whole digits beyond the ninth are dropped, but the scan
                                // continues so a later separator and fraction are still kept.
                                if (sb.length < 9) {
                                    sb.append(c)
                                }
                            } else if (frac < 8) {
                                sb.append(c)
                                frac++
                            }
                        }
                        (c == '.' || c == ',') && !sawSep -> {
                            // Only the first separator is kept, normalised to '.'; any later '.'
                            // or ',' is dropped.
                            sb.append('.')
                            sawSep = true
                        }
                    }
                }
                sb.toString()
            }
        }
    }

    /**
     * Parse a sanitized [text] of [unit] to a satoshi amount, or null when it is not a
     * clean representation. Accepts the display string this object's [format] emits, so
     * a stored value round-trips exactly. In [Unit.BTC] the value must have at most 8
     * fraction digits AND be a whole number of sats (no sub-satoshi remainder) — e.g.
     * "0.12345678" is 12345678 sat; "0.123456789" is rejected. 0 sats is valid.
     */
    fun parse(text: String, unit: Unit): Long? {
        // Comma is accepted as the decimal separator, the same way sanitize treats it, so either
        // form parses to the same value.
        val t = text.trim().replace(',', '.')
        if (t.isEmpty()) return null
        val sats: Long = when (unit) {
            Unit.SATS -> {
                // Digits only; rejects '-', '.', overflow-length strings via toLongOrNull.
                if (!t.all { it.isDigit() }) return null
                t.toLongOrNull() ?: return null
            }
            Unit.BTC -> {
                // Accept a bare integer or an integer.fraction with ≤8 fraction digits.
                // BigDecimal avoids any float error by construction.
                try {
                    val d = java.math.BigDecimal(t)
                    // A minus sign gets past BigDecimal, so negatives are refused explicitly. "-0"
                    // has signum 0 and is accepted as 0.
                    if (d.signum() < 0) return null
                    // ≤8 fraction digits. A value like "0.123000000" has scale 9 but is
                    // exactly 8dp, so reduce the trailing zeros FIRST, then read the true
                    // scale.
                    if (d.stripTrailingZeros().scale() > 8) return null
                    // After the scale check this shift always leaves a whole number, for example
                    // "0.5" becomes 50000000. longValueExact then throws only when the result is
                    // too large for a Long.
                    d.movePointRight(8).longValueExact()
                } catch (_: Throwable) {
                    return null // fraction too long, a sub-satoshi remainder, or non-numeric
                }
            }
        }
        // The upper bound is inclusive, so exactly MAX_SATS is accepted. A 9-digit BTC whole part
        // such as 999999999 still fits a Long but exceeds MAX_SATS, so it is rejected here rather
        // than in the conversion.
        if (sats < 0 || sats >= MAX_SATS + 1) return null
        return sats
    }

    /** Format a satoshi amount into a re-parseable display string for [unit]. */
    fun format(sats: Long, unit: Unit): String {
        return when (unit) {
            Unit.SATS -> sats.toString()
            // toPlainString avoids exponent output after stripping zeros. 1000000000 sats gives
            // "10", not "1E+1", and 150000000 gives "1.5".
            Unit.BTC -> java.math.BigDecimal.valueOf(sats)
                .movePointLeft(8)
                .stripTrailingZeros()
                .toPlainString()
        }
    }

    /**
     * Re-express the typed [text] in [to], converting the value so the NUMBER is
     * preserved. A field that does not parse cleanly in [from] is re-sanitized for the
     * new unit and otherwise left for the user to fix.
     */
    fun convert(text: String, from: Unit, to: Unit): String {
        // Same unit: the text is returned untouched, not re-sanitized.
        if (from == to) return text
        val sats = parse(text, from)
        return if (sats != null) {
            if (sats == 0L && text.isBlank()) "" else format(sats, to)
        } else {
            // Not a clean value: keep the user's characters, re-shape for the new unit
            // without fabricating an amount.
            sanitize(text, to)
        }
    }

    // ---- custom fee rate ----

    /**
     * Clamp the raw custom-fee field to integer sat/vB in [FEE_MIN, FEE_MAX], or null
     * when it has no digits. Strips non-digits first (paste-safe), then clamps; a digit
     * run too long for a Long clamps to [FEE_MAX].
     */
    fun clampCustom(text: String): Long? {
        val digits = text.filter { it.isDigit() }
        if (digits.isEmpty()) return null
        // Examples: "12a0" becomes 120, "0" clamps up to 1, and "999" clamps down to 500.
        val n = digits.toLongOrNull() ?: FEE_MAX
        return n.coerceIn(FEE_MIN, FEE_MAX)
    }

    // ---- fee + plan math ----

    /**
     * Overflow-safe fee estimate for a coin set + output shape:
     * `rate * (sum(inputVb) + 34*outputs + 10)`. Any overflow yields Long.MAX_VALUE,
     * never a negative.
     */
    fun estFee(picks: List<Coin>, outputs: Int, rate: Long): Long {
        return try {
            var vb = 0L
            // Each input's vbytes are added with an overflow check, so a huge coin set yields
            // Long.MAX_VALUE instead of wrapping.
            for (c in picks) vb = Math.addExact(vb, c.inputVb)
            // Example: one 148-vB input with payment and change outputs is 148 + 68 + 10 = 226 vB,
            // which at 5 sat/vB is 1130 sat.
            Math.multiplyExact(rate, vb + 34L * outputs + 10L)
        } catch (_: Throwable) {
            Long.MAX_VALUE
        }
    }

    /**
     * Smallest count of the largest coins whose sum covers [amount] + the fee with a
     * payment output + change at the same fee rate. Returns null when [amount] is not
     * positive or even every coin cannot afford it (the "insufficient" signal).
     */
    fun pickLargestFirst(pool: List<Coin>, amount: Long, rate: Long): List<Coin>? {
        if (amount <= 0L) return null
        val picks = ArrayList<Coin>()
        var picked = 0L
        // Largest coins go first, so the fewest inputs are used and the input part of the fee
        // stays small.
        for (c in pool.sortedByDescending { it.valueSats }) {
            picks.add(c)
            picked += c.valueSats
            // The fee is recomputed after each added coin because every extra input raises it.
            val fee = estFee(picks, 2, rate) // payment + change
            val need = try {
                Math.addExact(amount, fee)
            } catch (_: Throwable) {
                null // overflow ⇒ treat as unaffordable, keep adding
            }
            if (need != null && picked >= need) return picks
        }
        return null
    }

    // ---- winning-wallet policy ----

    /** How the screen will gather coins for the current send. */
    sealed class Plan {
        /** The whole send is funded from one wallet (the wallet stays integral). */
        data class Single(val walletId: String) : Plan()

        /** An advanced, user-chosen set. */
        data class Coins(val coins: List<Coin>) : Plan()

        /** Nothing fundable. */
        object None : Plan()
    }

    /**
     * Decide how a send is funded. Rules:
     *  - An explicitly chosen coin set ([chosen]) is taken verbatim ([Plan.Coins] when
     *    non-empty).
     *  - Without a fee [rate] nothing is fundable ([Plan.None]).
     *  - A quick amount fixes the wallet to [fixedWalletId]; the plan is that one wallet
     *    (or [Plan.None] if it cannot fund it).
     *  - Otherwise group the [usable] pool by wallet and pick EXACTLY ONE wallet: when
     *    [sendMax] is set the richest wallet sweeps alone, otherwise the smallest wallet
     *    that can fund the amount (largest-first) is chosen.
     */
    fun plan(
        usable: List<Coin>,
        chosen: List<Coin>,
        fixedWalletId: String?,
        amount: Long,
        sendMax: Boolean,
        rate: Long?
    ): Plan {
        if (chosen.isNotEmpty()) return Plan.Coins(chosen)
        if (rate == null) return Plan.None
        if (fixedWalletId != null) {
            // Quick amount: this exact wallet alone funds the send. Max sweeps its whole
            // set; non-max checks minimal affordability (largest-first).
            val pool = usable.filter { it.walletId == fixedWalletId }
            return if (sendMax) {
                // A max sweep needs only a non-empty pool; affordability is not checked because
                // the amount is whatever remains after the fee.
                if (pool.isEmpty()) Plan.None else Plan.Single(fixedWalletId)
            } else if (pickLargestFirst(pool, amount, rate) != null) {
                Plan.Single(fixedWalletId)
            } else {
                Plan.None
            }
        }
        val byWallet = usable.groupBy { it.walletId }
        if (sendMax) {
            // Richest wallet sweeps. A tie breaks on the first-inserted group, so the
            // choice is deterministic for a fixed usable order.
            val richest = byWallet.maxByOrNull { e -> e.value.sumOf { it.valueSats } }
            return richest?.let { Plan.Single(it.key) } ?: Plan.None
        }
        // Each wallet is tested on its own coins only, so coins from different wallets are never
        // combined to reach the amount.
        val affordable = byWallet.filter { e -> pickLargestFirst(e.value, amount, rate) != null }
        // Default to the SMALLEST wallet that still funds the amount, leaving the bigger
        // stacks untouched. A tie breaks on the first-inserted group (deterministic).
        val smallestAffordable = affordable.minByOrNull { e -> e.value.sumOf { it.valueSats } }
        return smallestAffordable?.let { Plan.Single(it.key) } ?: Plan.None
    }

    /** The coins a [Plan] spends, against the current [usable] pool. */
    fun planCoins(plan: Plan, usable: List<Coin>): List<Coin> = when (plan) {
        is Plan.Coins -> plan.coins
        is Plan.Single -> usable.filter { it.walletId == plan.walletId }
        Plan.None -> emptyList()
    }

    /** The fee estimate the screen shows for [plan] at [rate]; 0 without a rate. */
    fun estFeeForPlan(plan: Plan, usable: List<Coin>, amount: Long, sendMax: Boolean, rate: Long?): Long {
        if (rate == null) return 0L
        val coins = planCoins(plan, usable)
        // Max spends everything (no change); a not-max quick plan trims to the minimal set.
        val picks = if (sendMax || plan !is Plan.Single) coins else
            pickLargestFirst(coins, amount, rate) ?: emptyList()
        val outputs = if (sendMax) 1 else 2
        return estFee(picks, outputs, rate)
    }

    // ---- max / overspend ----

    /**
     * Upper bound from the CURRENT coin set: sum the plan's coins minus the 1-output
     * max fee. 0 when the fee would consume everything.
     */
    fun maxEstimate(plan: Plan, usable: List<Coin>, rate: Long?): Long {
        val coins = planCoins(plan, usable)
        val total = coins.sumOf { it.valueSats }
        // Amount 0 has no effect here because the max path spends every coin with a single output.
        val fee = estFeeForPlan(plan, usable, 0L, sendMax = true, rate = rate)
        // When the fee is Long.MAX_VALUE or at least the total, this gives 0 rather than a
        // negative maximum.
        return if (total > fee) total - fee else 0L
    }

    /**
     * True when a NON-max send cannot be covered: for a [Plan.Coins] the amount + its
     * estimated fee exceeds the coins' total (or overflows); [Plan.None] always
     * overspends. A max send, a non-positive amount or a missing rate is never
     * "overspend".
     */
    fun overspend(plan: Plan, amount: Long, sendMax: Boolean, rate: Long?): Boolean {
        if (sendMax || amount <= 0L || rate == null) return false
        return when (plan) {
            is Plan.Coins -> {
                val need = try {
                    Math.addExact(amount, estFee(plan.coins, 2, rate))
                } catch (_: Throwable) {
                    // Overflow of amount plus fee counts as overspend.
                    return true
                }
                need > plan.coins.sumOf { it.valueSats }
            }
            is Plan.Single -> false
            Plan.None -> true
        }
    }

    /** The two amount-display units the send amount toggles between. */
    enum class Unit { BTC, SATS }

    /**
     * A spendable coin in the pool. [inputVb] is the per-input weight the fee formula
     * counts (148 P2WPKH / 180 P2PKH). [valueSats] is the exact integer the fee math uses.
     */
    data class Coin(val key: String, val walletId: String, val valueSats: Long, val inputVb: Long)

    /** Per-input weight for a key (compressed = P2WPKH weight, else P2PKH). */
    fun inputVb(compressed: Boolean): Long =
        if (compressed) 148L else 180L
}
