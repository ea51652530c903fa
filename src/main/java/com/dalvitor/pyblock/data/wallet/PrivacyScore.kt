package com.dalvitor.pyblock.data.wallet

/**
 * Deterministic, rule-based privacy score for a proposed spend — "how much
 * would this transaction give away?" — computed before anything is signed.
 *
 * 100 = reveals little, 0 = maximal chain-analysis leverage.
 */
data class PrivacyScore(
    val score: Int,
    val factors: List<Factor>,
) {
    val band: Band get() = bandOf(score)

    /** Coarse rating of the score, see [bandOf]. */
    enum class Band { GOOD, FAIR, POOR }

    /**
     * Where a coin came from. [wire] is its external name, [cls] the class
     * used when checking whether a spend mixes origins.
     */
    enum class Origin(val wire: String, val cls: String) {
        COINBASE("coinbase", "mined"),
        PAYNYM("paynym", "paynym"),
        GEBO("gebo", "gebo"),
        SEPARATED("separated", "plain"),
        CHANGE("change", "plain"),
        DIRECT("direct", "plain"),
        ;

        companion object {
            /**
             * Throws NoSuchElementException when no entry has wire name w; there is no fallback
             * origin.
             */
            fun of(w: String) = entries.first { it.wire == w }
        }
    }

    /** Where the value is going. */
    data class Dest(
        val otherSpace: Boolean = false,  // leaves this wallet's space
        val own: Boolean = false,         // to the spender's own address
        val paynym: Boolean = false,      // to a PayNym
        val paidBefore: Boolean = false,  // same address as a previous send
        val contact: Boolean = false,     // a saved contact's address
    )

    /** The decision-relevant facts of one candidate spend — factors derive ONLY from this. */
    data class Facts(
        val amount: Long,
        val inputs: Int,
        val inputSats: Long,
        val feePaid: Long,
        val change: Boolean,
        val changeNew: Boolean,
        val addresses: Int,
        val classes: Set<String>,
        val dest: Dest,
    )

    /** One spendable coin. */
    data class Coin(
        val id: String,
        val value: Long,
        val address: String,
        val origin: Origin = Origin.DIRECT,
    )

    /** One reason that moved the score — [code] names it. */
    data class Factor(val code: Code, val arg: Int? = null) {
        val good: Boolean get() = code.good
        /** Compact form used in [dataBlock]. */
        val wire: String get() = if (arg != null) "${code.name}:$arg" else code.name
    }

    enum class Code(val good: Boolean) {
        NO_CHANGE(true),
        CHANGE_REUSED(false),
        CHANGE_NEW(false),
        ROUND_AMOUNT(false),
        SINGLE_ADDRESS(true),
        MERGES_ADDRESSES(false),
        GEBO_JOINED(false),
        ORIGINS_MIXED(false),
        OTHER_SPACE(false),
        TO_SELF(true),
        PAYNYM(true),
        REPEAT_RECIPIENT(false),
        CONTACT_ADDRESS(false),
        STATIC_ADDRESS(false),
        MANY_INPUTS(false),
        FEE_HEAVY(false),
    }

    /**
     * The spend being considered. [max] spends all selected coins, the
     * amount being their total minus the fee; otherwise [amount] is sent.
     * [picked] holds the ids of a hand-chosen selection; null means
     * auto-select.
     */
    data class Input(
        val utxos: List<Coin>,
        val amount: Long,
        val max: Boolean,
        val feeRate: Long,
        val picked: List<String>?,
        val dest: Dest,
        val changeNew: Boolean = false,
    )

    /** The score a candidate earns, with the selection that earned it. */
    data class Pick(
        val selection: List<String>,
        val score: PrivacyScore,
        val facts: Facts,
        /** Input sats left after the amount and the one-output fee. */
        val leftover: Long,
    )

    /**
     * The pre-sign reading: [now] is what would happen as configured;
     * [better] is an alternative selection, present only when it scores
     * strictly higher than [now].
     */
    data class Reading(val now: Pick, val better: Pick?)

    companion object {
        /** Smallest output value that is not treated as dust. */
        const val DUST_SATS: Long = 546

        /**
         * A score of 80 is GOOD, 79 is FAIR, 50 is FAIR and 49 is POOR.
         */
        fun bandOf(score: Int): Band =
            if (score >= 80) Band.GOOD else if (score >= 50) Band.FAIR else Band.POOR

        /**
         * Fee model: (148 per input + 34 per output + 10) × rate, with the
         * rate taken as at least 1.
         */
        fun fee(n: Int, k: Int, rate: Long): Long =
            maxOf(1L, rate) * (148L * n + 34L * k + 10L)

        /** At least 1000 sats and a whole multiple of 10 000. */
        fun isRound(sats: Long): Boolean =
            sats >= 1000 && sats % 10_000L == 0L

        /** Stable canonical order: value desc, ties broken by id in byte order. */
        fun canonical(coins: List<Coin>): List<Coin> =
            coins.sortedWith(
                compareByDescending<Coin> { it.value }
                    .thenComparator { a, b -> BYTES.compare(a.id, b.id) },
            )

        /** Unsigned-byte lexicographic order — the canonical tie-break. */
        val BYTES: Comparator<String> = Comparator { x, y ->
            val bx = x.encodeToByteArray()
            val by = y.encodeToByteArray()
            val n = minOf(bx.size, by.size)
            for (i in 0 until n) {
                // Masking with 0xff compares bytes as unsigned, so bytes of 0x80 and above sort
                // after ASCII.
                val d = (bx[i].toInt() and 0xff) - (by[i].toInt() and 0xff)
                if (d != 0) return@Comparator d
            }
            // When one id is a prefix of the other, the shorter one sorts first.
            bx.size - by.size
        }

        /**
         * A max spend sends everything minus the one-output fee and has no
         * change; otherwise there is a change output only when it would not
         * be dust, and without one the whole surplus goes to the fee.
         */
        fun facts(sel: List<Coin>, inp: Input): Facts? {
            val n = sel.size
            val inputSats = sel.sumOf { it.value }
            // null = the selection cannot fund the spend
            val (amount, feePaid, hasChange) = if (inp.max) {
                val fee = fee(n, 1, inp.feeRate)
                val a = inputSats - fee
                // A max spend whose remainder after the fee is below dust cannot be funded.
                if (a < DUST_SATS) return null
                Triple(a, fee, false)
            } else {
                val fee0 = fee(n, 1, inp.feeRate)
                // Funding is checked against the one-output fee, the cheapest possible layout.
                if (inp.amount <= 0 || inputSats < inp.amount + fee0) return null
                // Change exists only if the surplus still reaches dust after paying for a second
                // output. At rate 1 with one input, fee(1,2,1) = 226, so 10 000 sats in and 9 000
                // sent leaves 774 and keeps change, while 9 300 sent leaves 474 and drops it.
                val hasChange = inputSats - inp.amount - fee(n, 2, inp.feeRate) >= DUST_SATS
                val fee = if (hasChange) {
                    fee(n, 2, inp.feeRate)
                } else {
                    // With no change, the whole surplus becomes the fee. It can exceed the
                    // one-output fee by up to the second output's cost plus DUST_SATS - 1.
                    inputSats - inp.amount
                }
                Triple(inp.amount, fee, hasChange)
            }
            return Facts(
                amount = amount,
                inputs = n,
                inputSats = inputSats,
                feePaid = feePaid,
                change = hasChange,
                changeNew = inp.changeNew,
                addresses = sel.map { it.address }.toSet().size,
                classes = sel.map { it.origin.cls }.toSet(),
                dest = inp.dest,
            )
        }

        /** Score ([0,100], higher = less revealing). */
        fun evaluate(f: Facts): PrivacyScore {
            val factors = mutableListOf<Factor>()
            var s = 100
            if (!f.change) {
                factors += Factor(Code.NO_CHANGE)
            } else {
                if (f.changeNew) {
                    s -= 10
                    factors += Factor(Code.CHANGE_NEW)
                } else {
                    s -= 25
                    factors += Factor(Code.CHANGE_REUSED)
                }
                // A round amount is penalised only when there is a change output; a changeless
                // spend is never charged for it.
                if (isRound(f.amount)) {
                    s -= 10
                    factors += Factor(Code.ROUND_AMOUNT)
                }
            }
            if (f.addresses > 1) {
                s -= if (f.addresses >= 3) 40 else 25
                factors += Factor(Code.MERGES_ADDRESSES, f.addresses)
            } else {
                factors += Factor(Code.SINGLE_ADDRESS)
            }
            val cls = f.classes
            // Joining a gebo coin with any other class costs 15 and replaces ORIGINS_MIXED. A
            // selection of gebo coins alone is not penalised.
            if ("gebo" in cls && cls.size > 1) {
                s -= 15
                factors += Factor(Code.GEBO_JOINED)
            } else if (cls.size > 1) {
                s -= 10
                factors += Factor(Code.ORIGINS_MIXED, cls.size)
            }
            val d = f.dest
            // Only the first true flag counts, so otherSpace overrides own, paynym and the rest.
            when {
                d.otherSpace -> {
                    s -= 40
                    factors += Factor(Code.OTHER_SPACE)
                }
                d.own -> factors += Factor(Code.TO_SELF)
                d.paynym -> factors += Factor(Code.PAYNYM)
                d.paidBefore -> {
                    s -= 12
                    factors += Factor(Code.REPEAT_RECIPIENT)
                }
                d.contact -> {
                    s -= 6
                    factors += Factor(Code.CONTACT_ADDRESS)
                }
                else -> {
                    s -= 6
                    factors += Factor(Code.STATIC_ADDRESS)
                }
            }
            if (f.inputs > 3) {
                s -= 5
                factors += Factor(Code.MANY_INPUTS, f.inputs)
            }
            // FEE_HEAVY is reported but never lowers the score. Integer percent: a 1 500 fee on 10
            // 000 gives 15. A zero amount counts as 0%.
            val feePct = if (f.amount > 0) f.feePaid * 100 / f.amount else 0L
            if (feePct >= 10) {
                factors += Factor(Code.FEE_HEAVY, feePct.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            }
            // Penalties can total 135 (reused change 25, round 10, three or more addresses 40,
            // gebo 15, other space 40, many inputs 5). The clamp keeps the result at 0 instead of
            // -35.
            return PrivacyScore(s.coerceIn(0, 100), factors)
        }

        /** Score one selection; none when its input value can't cover value+fee. */
        private fun pick(sel: List<Coin>, inp: Input): Pick? {
            val f = facts(sel, inp) ?: return null
            return Pick(
                selection = sel.map { it.id },
                score = evaluate(f),
                facts = f,
                leftover = f.inputSats - (f.amount + fee(sel.size, 1, inp.feeRate)),
            )
        }

        /**
         * The pre-sign reading for one proposed spend, or null when it can't
         * be funded. Without picks (and not max), coins are taken in
         * canonical order until they cover the amount plus fee. For such an
         * auto selection scoring below 100, the coins of each single address
         * are tried as an alternative.
         */
        fun assess(inp: Input): Reading? {
            val pool = canonical(inp.utxos)
            val feeRate = inp.feeRate
            val sel: List<Coin> = when {
                inp.picked != null -> {
                    val byId = inp.picked.toSet()
                    // The selection follows canonical order, not the order in picked. Ids with no
                    // matching coin are dropped, and repeated ids count once.
                    pool.filter { it.id in byId }
                }
                inp.max -> pool
                else -> {
                    var acc = 0L
                    val out = mutableListOf<Coin>()
                    var covered = false
                    for (c in pool) {
                        out += c
                        acc += c.value
                        // The fee is recomputed after each coin because every added input raises
                        // it, so the target grows as the selection grows.
                        if (acc >= inp.amount + fee(out.size, 1, feeRate)) {
                            covered = true
                            break
                        }
                    }
                    // If even the whole pool falls short, the selection is empty and assess
                    // returns null.
                    if (covered) out else emptyList()
                }
            }
            if (sel.isEmpty()) return null
            val now = pick(sel, inp) ?: return null
            // Only an auto selection that is not max is challenged. A hand pick or a perfect score
            // gets no alternative.
            val better = if (inp.picked == null && !inp.max && now.score.score < 100) {
                val amount = inp.amount
                val current = sel.map { it.id }.toSet()
                var best: Pick? = null
                // Addresses are visited in byte order. betterThan returns false on a full tie, so
                // the earliest address wins ties deterministically.
                for (address in pool.map { it.address }.toSet().sortedWith(BYTES)) {
                    val atAddress = pool.filter { it.address == address }
                    // This prefers the smallest single coin at this address that covers the amount
                    // and a one-input fee, with ties broken by id.
                    val singles = atAddress.filter { it.value >= amount + fee(1, 1, feeRate) }
                    // one coin that covers it alone, else the shortest covering prefix
                    val candidate: List<Coin> = if (singles.isEmpty()) {
                        var acc = 0L
                        val out = mutableListOf<Coin>()
                        var covered = false
                        // atAddress keeps the pool's canonical order, so this greedy prefix takes
                        // the largest coins first.
                        for (c in atAddress) {
                            out += c
                            acc += c.value
                            if (acc >= amount + fee(out.size, 1, feeRate)) {
                                covered = true
                                break
                            }
                        }
                        if (!covered) continue
                        out
                    } else {
                        listOf(
                            singles.minWith(
                                compareBy<Coin> { it.value }
                                    .thenComparator { a, b -> BYTES.compare(a.id, b.id) },
                            ),
                        )
                    }
                    // A candidate identical to the current selection would only repeat now.
                    if (candidate.map { it.id }.toSet() != current) {
                        // facts can still reject the candidate, for example when the amount is not
                        // positive.
                        val p = pick(candidate, inp) ?: continue
                        if (best == null || betterThan(p, best)) best = p
                    }
                }
                // An equal score is never offered; the alternative must be strictly higher.
                best?.takeIf { it.score.score > now.score.score }
            } else null
            return Reading(now, better)
        }

        /** Higher score first, then less leftover, then fewer coins. */
        private fun betterThan(r: Pick, b: Pick): Boolean = when {
            r.score.score != b.score.score -> r.score.score > b.score.score
            r.leftover != b.leftover -> r.leftover < b.leftover
            r.selection.size != b.selection.size -> r.selection.size < b.selection.size
            else -> false
        }

        /**
         * Plain-text summary of a reading: the score, the spend's facts, its
         * factors, and the better score when one exists. Addresses and coin
         * ids are not included.
         */
        fun dataBlock(r: Reading): String = buildList {
            val f = r.now.facts
            val s = r.now.score
            add("score: ${s.score}")
            add("band: ${s.band.name}")
            add("inputs: ${f.inputs}")
            add("addresses: ${f.addresses}")
            add("amount_sats: ${f.amount}")
            add("fee_sats: ${f.feePaid}")
            add("change: ${if (!f.change) "none" else if (f.changeNew) "new" else "reused"}")
            add("factors: ${s.factors.joinToString(", ") { it.wire }}")
            r.better?.let { add("better_score: ${it.score.score}") }
        }.joinToString("\n")
    }
}
